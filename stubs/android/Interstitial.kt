// Stand-in for Google Mobile Ads' interstitials (not served in a form that runs here): show() puts up a
// plain placeholder that the user closes.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answer

class InterstitialAd private constructor(val adUnitId: String) {
    fun show(activity: Activity) {
        AlertDialog.Builder(activity).setTitle("Ad").setMessage(adUnitId)
            .setPositiveButton("Close", null).show()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) =
            answer(adUnitId, { callback.onAdLoaded(InterstitialAd(adUnitId)) }, callback::onAdFailedToLoad)
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
