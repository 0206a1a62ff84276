// Stand-in for Google Mobile Ads (not served in a form that runs here): a load answers on the main looper
// with a placeholder ad, or with a LoadAdError for a malformed unit id. It contacts no ad server.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

private val UNIT_ID = Regex("ca-app-pub-\\d{16}/\\w+")

internal fun answer(unitId: String, loaded: () -> Unit, failed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (UNIT_ID.matches(unitId)) loaded() else failed(LoadAdError(1, "Invalid ad unit id: $unitId"))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val LARGE_BANNER = AdSize(320, 100)
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
}

/** A banner: shows a placeholder of its size once loaded. */
class AdView(context: Context) : TextView(context) {
    private var adSize = AdSize.LARGE_BANNER
    private var adUnitId = ""

    fun setAdSize(adSize: AdSize) { this.adSize = adSize }
    fun setAdUnitId(adUnitId: String) { this.adUnitId = adUnitId }

    fun loadAd(adRequest: AdRequest) = answer(adUnitId, {
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        text = "Ad ${adSize.width}x${adSize.height}"
    }, {})
}

class AdLoader private constructor(
    private val unitId: String, private val onAd: (NativeAd) -> Unit, private val listener: AdListener
) {
    fun loadAd(adRequest: AdRequest) = answer(unitId, {
        onAd(NativeAd("Ad $unitId", listener::onAdImpression))
        listener.onAdLoaded()
    }, listener::onAdFailedToLoad)

    class Builder(context: Context, private val unitId: String) {
        private var onAd: (NativeAd) -> Unit = {}
        private var listener: AdListener = object : AdListener() {}

        fun forNativeAd(onAd: (NativeAd) -> Unit) = apply { this.onAd = onAd }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        // The options are dropped here, unlike the real builder, which applies them to the ads it
        // loads.
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(unitId, onAd, listener)
    }
}
