/*
 * Queues loaded interstitial ads and native template views in one shared instance and hands them
 * out one at a time. Interstitials from the two priority unit IDs go first, and the rest leave in
 * arrival order. Each shown interstitial's unit ID joins an idle list, and the oldest entry of
 * that list is passed to the caller's loader to request a replacement. Native and native-banner
 * views are taken from the front of their lists, with null returned when a list is empty.
 */
package sail

import android.app.Activity
import android.util.Log
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.interstitial.InterstitialAd

class ShowAdHelper private constructor() {

    private val interstitialAdList = mutableListOf<InterstitialAd>()
    @JvmField val interstitialAdIdleList = mutableListOf<String>()

    fun getInterstitialAdIdleList(): MutableList<String> {
        return interstitialAdIdleList
    }

    private val nativeAdViewAdList = mutableListOf<TemplateView>()
    @JvmField val nativeAdViewAdIdleList = mutableListOf<String>()
    private val nativeBannerAdViewAdList = mutableListOf<TemplateView>()
    @JvmField val nativeBannerAdViewAdIdleList = mutableListOf<String>()

    fun getNativeAdViewAdIdleList(): MutableList<String> {
        return nativeAdViewAdIdleList
    }

    fun getNativeBannerAdViewAdIdleList(): MutableList<String> {
        return nativeBannerAdViewAdIdleList
    }

    /**
     * When several priority ads are added, the newest one sits at index 0 and is shown before the
     * older ones.
     */
    fun addInterstitialAd(interstitialAd: InterstitialAd) {
        // Priority ad units go to the front of the queue
        if (interstitialAd.adUnitId == "ca-app-pub-0000000000000000/PRIORITY_AD_UNIT_1" || interstitialAd.adUnitId == "ca-app-pub-0000000000000000/PRIORITY_AD_UNIT_2") {
            interstitialAdList.add(0, interstitialAd)
        } else {
            interstitialAdList.add(interstitialAd)
        }
    }

    fun addNativeAdView(nativeAdView: TemplateView) {
        nativeAdViewAdList.add(nativeAdView)
    }

    fun addBannerNativeAdView(nativeAdView: TemplateView) {
        nativeBannerAdViewAdList.add(nativeAdView)
    }

    fun showInterstitialAd(activity: Activity, loadInterstitialInterFace: LoadAdInterFace) {
        if (interstitialAdList.isNotEmpty()) {
            var interstitialAd: InterstitialAd? = null
            // Takes the first priority ad in list order; if there is none, the head of the queue
            // is used instead.
            for (ad in interstitialAdList) {
                if (ad.adUnitId == "ca-app-pub-0000000000000000/PRIORITY_AD_UNIT_1" || ad.adUnitId == "ca-app-pub-0000000000000000/PRIORITY_AD_UNIT_2") {
                    interstitialAd = ad
                    break
                }
            }
            if (interstitialAd == null) interstitialAd = interstitialAdList.removeAt(0)
            else interstitialAdList.remove(interstitialAd)
            interstitialAd.show(activity)
            Log.e("ShowAdHelper", "showInterstitialAd: ${interstitialAd.adUnitId}")
            interstitialAdIdleList.add(interstitialAd.adUnitId)
            // The ID just added goes to the back, so the oldest idle ID is the one loaded. With
            // idle [Y], showing X gives [Y, X], loads Y and leaves [X]. With an empty idle list, X
            // itself is reloaded.
            loadInterstitialInterFace.loadInterstitialAd(interstitialAdIdleList.removeAt(0))
        }
    }

    fun showNativeAdView(): TemplateView? {
        return if (nativeAdViewAdList.isNotEmpty()) {
            nativeAdViewAdList.removeAt(0)
        } else null
    }

    fun showNativeBannerAdView(): TemplateView? {
        return if (nativeBannerAdViewAdList.isNotEmpty()) {
            nativeBannerAdViewAdList.removeAt(0)
        } else null
    }

    companion object {

        private var instance: ShowAdHelper? = null

        @Synchronized
        fun get(): ShowAdHelper {
            if (instance == null) {
                instance = ShowAdHelper()
            }
            return instance!!
        }

    }

}
