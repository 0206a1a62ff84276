// Stand-in for Google's native ad templates (shipped as source, not as a package): a view that takes the
// style's background and shows the ad's headline.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val headline = TextView(context).also { it.setTextColor(Color.BLACK); addView(it) }
    private var nativeAd: NativeAd? = null

    fun setStyles(styles: NativeTemplateStyle) {
        // No colour clears the background here; the template keeps its own.
        background = styles.mainBackgroundColor
    }

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        headline.text = nativeAd.headline
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        nativeAd?.recordImpression()
    }
}

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {
    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable) = apply { mainBackgroundColor = color }
        fun build() = NativeTemplateStyle(mainBackgroundColor)
    }
}
