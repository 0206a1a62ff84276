// Stand-in for Google Mobile Ads' native ads (not served in a form that runs here): a placeholder ad that
// reports its impression once, when the view showing it is put on screen.
package com.google.android.gms.ads.nativead

class NativeAd internal constructor(val headline: String, private val onImpression: () -> Unit) {
    private var recorded = false

    fun recordImpression() {
        if (!recorded) {
            recorded = true
            onImpression()
        }
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
