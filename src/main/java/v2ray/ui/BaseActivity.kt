/*
 * Sets up a shared base for every screen: it wraps the context in the locale from Utils, treats
 * the toolbar home button as back, logs analytics events, and keeps ShowAdHelper's shared pools
 * filled with interstitial, native and native-banner ads. All three ad kinds follow the same loop.
 * An init method starts three loads for fixed unit IDs, one of them 500 ms late. A failure puts
 * its unit ID on that kind's idle list in ShowAdHelper and schedules a retry of the list's head
 * after a growing delay. A success hands the ad to ShowAdHelper and resets that kind's delay
 * counter, and for native kinds each impression starts another load at once.
 */
package v2ray.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.tinypanda.vpn.R

import sail.LoadAdInterFace
import sail.ShowAdHelper

import v2ray.util.MyContextWrapper
import v2ray.util.Utils

import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

abstract class BaseActivity : AppCompatActivity(), LoadAdInterFace {

    /**
     * Counts interstitial load failures since the last success, shared by every interstitial unit
     * ID; the retry delay is 4 to the power of min(6, count) seconds.
     */
    var retryLoadAdDelay = 0 // 延迟时间
    /**
     * The same failure count for native ads, reset to 0 when any native unit delivers an ad.
     */
    var retryLoadNativeAdDelay = 0 // 延迟时间
    /**
     * The same failure count for native-banner ads, reset when any banner unit delivers an ad.
     */
    var retryLoadNativeBannerAdDelay = 0 // 延迟时间

    /**
     * Assigned in onCreate, so calling logEvent before that has run throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * The toolbar's up arrow acts as back navigation; every other item falls through to
     * AppCompatActivity's handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }

        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
        // Every screen but the launcher, which sets its own toolbar later, gets the home button above.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    /**
     * Sends eventName with the status string as its only parameter, under a fixed key.
     */
    protected fun logEvent(eventName: String, status: String) {
        firebaseAnalytics.logEvent(eventName) { param("VPN状态", status) }
    }
    override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        if (context != null) {
            // The locale is applied by wrapping before the base context is attached, so resources
            // this activity resolves use it; a null context is passed on unwrapped.
            context = MyContextWrapper.wrap(context, Utils.getLocale(context))
        }
        super.attachBaseContext(context)
    }

    /**
     * Starts three interstitial loads, two at once and one 500 ms later on the main thread; after
     * that, each success or failure keeps its own chain going through loadInterstitialAd.
     */
    protected fun initInterstitialAd() {
        Handler(Looper.getMainLooper()).postDelayed({
            loadInterstitialAd("ca-app-pub-0000000000000000/0000000001")
        }, 500)
        loadInterstitialAd("ca-app-pub-0000000000000000/0000000002")
        loadInterstitialAd("ca-app-pub-0000000000000000/0000000003")
    }

    override fun loadInterstitialAd(adUnitId: String) {

        // 使用默认实现加载广告。
        val adRequest = AdRequest.Builder().build()
        // The load is asynchronous, and results arrive only through the callbacks below.
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // The failed ID joins the back of the shared idle list instead of being retried
                // directly, so the later retry loads whatever ID is at the front, which may be a
                // different one.
                ShowAdHelper.get().interstitialAdIdleList.add(adUnitId)
                // For example, the first failure waits 4^1 = 4 s, the second 16 s and the third 64
                // s; from the sixth on, the wait stays at 4^6 = 4096 s, about 68 minutes.
                retryLoadAdDelay++
                val delayMillis = TimeUnit.SECONDS.toMillis(
                    4.0.pow(min(6, retryLoadAdDelay).toDouble()).toLong()
                )
                Handler(Looper.getMainLooper()).postDelayed({
                    // Another retry may have taken every ID during the wait, and an empty list
                    // ends this chain with no load.
                    if (ShowAdHelper.get().interstitialAdIdleList.isNotEmpty()) {
                        loadInterstitialAd(
                            ShowAdHelper.get().interstitialAdIdleList.removeAt(0)
                        )
                    }
                }, delayMillis)
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                ShowAdHelper.get().addInterstitialAd(interstitialAd)
                // A single success resets the backoff for all later interstitial failures, but
                // retries already posted keep the delay they were scheduled with.
                retryLoadAdDelay = 0
            }
        })
    }

    /**
     * Uses the same three-load start as interstitials, with the native unit IDs.
     */
    protected fun initNativeAdView(){
        Handler(Looper.getMainLooper()).postDelayed({
            loadNativeAdView("ca-app-pub-0000000000000000/0000000004")
        }, 500)
        loadNativeAdView("ca-app-pub-0000000000000000/0000000005")
        loadNativeAdView("ca-app-pub-0000000000000000/0000000006")
    }

    override fun loadNativeAdView(unitId: String) {
        Log.e("原生广告","loadNativeAdView: $unitId")
        val adLoader: AdLoader = AdLoader.Builder(this,  unitId)
            .forNativeAd {
                    nativeAd ->
                // 创建自定义样式
                val styles = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(ColorDrawable(getColor(R.color.pureWhite)))
                    .build()
                // Inflated with no parent so the view can be attached elsewhere later; the
                // layout's root must be a TemplateView or this cast throws ClassCastException.
                val nativeAdView: TemplateView =
                    LayoutInflater.from(applicationContext).inflate(R.layout.nativeview, null, false) as TemplateView
                nativeAdView.setStyles(styles)
                nativeAdView.setNativeAd(nativeAd)
                ShowAdHelper.get().addNativeAdView(nativeAdView)
                retryLoadNativeAdDelay = 0
            }
            .withAdListener(
                object : com.google.android.gms.ads.AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        Log.e("原生广告","onAdFailedToLoad: $unitId${loadAdError.message}")
                        // Uses the same idle-list and backoff scheme as interstitials, with the
                        // native list and counter.
                        ShowAdHelper.get().nativeAdViewAdIdleList.add(unitId)
                        retryLoadNativeAdDelay++
                        val delayMillis = TimeUnit.SECONDS.toMillis(
                            4.0.pow(min(6, retryLoadNativeAdDelay).toDouble()).toLong()
                        )
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (ShowAdHelper.get().nativeAdViewAdIdleList.isNotEmpty()) {
                                loadNativeAdView(ShowAdHelper.get().nativeAdViewAdIdleList.removeAt(0))
                            }
                        }, delayMillis)
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Log.e("原生广告","onAdLoaded: $unitId")
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Log.e("原生广告","onAdImpression: $unitId")
                        // An impression starts another load at once, with no delay. The ...0006
                        // and ...0005 units go to the front of the list and so reload themselves.
                        // Any other ID goes to the back, and the head of the list, possibly a
                        // failed ID still waiting, is loaded instead.
                        when (unitId) {
                            "ca-app-pub-0000000000000000/0000000006" -> {
                                ShowAdHelper.get().nativeAdViewAdIdleList.add(0, unitId)
                            }
                            "ca-app-pub-0000000000000000/0000000005" -> {
                                ShowAdHelper.get().nativeAdViewAdIdleList.add(0, unitId)
                            }
                            else -> {
                                ShowAdHelper.get().nativeAdViewAdIdleList.add(unitId)
                            }
                        }
                        // removeAt(0) cannot fail here because an ID was just added above.
                        loadNativeAdView(ShowAdHelper.get().nativeAdViewAdIdleList.removeAt(0))
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Uses the same three-load start, with the native-banner unit IDs.
     */
    protected fun initNativeBannerAdView(){
        Handler(Looper.getMainLooper()).postDelayed({
            loadNativeBannerAdView("ca-app-pub-0000000000000000/0000000007")
        }, 500)
        loadNativeBannerAdView("ca-app-pub-0000000000000000/0000000008")
        loadNativeBannerAdView("ca-app-pub-0000000000000000/0000000009")
    }

    override fun loadNativeBannerAdView(unitId: String) {
        Log.e("原生Banner广告","loadNativeBannerAdView: $unitId")
        // Each call builds a new AdLoader whose listener captures this unitId, so every reload is
        // an independent request.
        val adLoader: AdLoader = AdLoader.Builder(this,  unitId)
            .forNativeAd {
                    nativeAd ->
                // 创建自定义样式
                val styles = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(ColorDrawable(getColor(R.color.pureWhite)))
                    .build()
                // Built like the native view above, but from the native_banner_view layout, and
                // stored through addBannerNativeAdView.
                val nativeAdView: TemplateView =
                    LayoutInflater.from(applicationContext).inflate(R.layout.native_banner_view, null, false) as TemplateView
                nativeAdView.setStyles(styles)
                nativeAdView.setNativeAd(nativeAd)
                ShowAdHelper.get().addBannerNativeAdView(nativeAdView)
                retryLoadNativeBannerAdDelay = 0
            }
            .withAdListener(
                object : com.google.android.gms.ads.AdListener() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        Log.e("原生Banner广告","onAdFailedToLoad: $unitId")
                        // Handles failures like native failures, but with the banner idle list and
                        // banner counter.
                        ShowAdHelper.get().nativeBannerAdViewAdIdleList.add(unitId)
                        retryLoadNativeBannerAdDelay++
                        val delayMillis = TimeUnit.SECONDS.toMillis(
                            4.0.pow(min(6, retryLoadNativeBannerAdDelay).toDouble()).toLong()
                        )
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (ShowAdHelper.get().nativeBannerAdViewAdIdleList.isNotEmpty()) {
                                loadNativeBannerAdView(ShowAdHelper.get().nativeBannerAdViewAdIdleList.removeAt(0))
                            }
                        }, delayMillis)
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        Log.e("原生Banner广告","onAdLoaded: $unitId")
                    }

                    override fun onAdImpression() {
                        super.onAdImpression()
                        Log.e("原生Banner广告","onAdImpression: $unitId")
                        // The ...0009 and ...0008 units reload themselves at once; other IDs
                        // rotate through the back of the banner idle list.
                        when (unitId) {
                            "ca-app-pub-0000000000000000/0000000009" -> {
                                ShowAdHelper.get().nativeBannerAdViewAdIdleList.add(0, unitId)
                            }
                            "ca-app-pub-0000000000000000/0000000008" -> {
                                ShowAdHelper.get().nativeBannerAdViewAdIdleList.add(0, unitId)
                            }
                            else -> {
                                ShowAdHelper.get().nativeBannerAdViewAdIdleList.add(unitId)
                            }
                        }
                        // The list cannot be empty at this point, since the when block always adds
                        // one ID first.
                        loadNativeBannerAdView(
                            ShowAdHelper.get().nativeBannerAdViewAdIdleList.removeAt(
                                0
                            )
                        )
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }
}
