package sail

/**
 * Loads one ad unit into ShowAdHelper's pools. BaseActivity implements it, and ShowAdHelper calls it to
 * refill a pool after an ad is shown.
 */
interface LoadAdInterFace {
    /**
     * A failed load leaves the unit on ShowAdHelper's idle list, to be retried later.
     */
    fun loadInterstitialAd(adUnitId: String)
    fun loadNativeAdView(unitId: String)
    fun loadNativeBannerAdView(unitId: String)
}
