/*
 * Runs the VPN home screen: a switch starts and stops the V2Ray service, and the screen also shows
 * ads, fetches remote node settings and offers in-app updates. Starting goes from the switch,
 * through a confirmation dialog and VPN consent, to startV2Ray, which launches the service and
 * shows a progress dialog. The service reports back through broadcasts that mMsgReceiver handles
 * by updating the label, the switch and the KEY_IS_RUNNING flag in the multi-process "MAIN" MMKV
 * store. That flag and the running-service list together decide the switch state on creation and
 * guard the switch listener against repeated triggers.
 */
package sail

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.sail_tunnel.sail.databinding.ActivityLanuchBinding
import com.tencent.mmkv.MMKV
import com.tinypanda.vpn.R
import dmax.dialog.SpotsDialog
import v2ray.service.V2RayServiceManager
import v2ray.service.V2RayVpnService
import v2ray.ui.BaseActivity
import v2ray.ui.LogcatActivity
import v2ray.ui.MainActivity
import v2ray.ui.SettingsActivity
import v2ray.ui.UserAssetActivity
import v2ray.util.MmkvManager
import v2ray.util.SpeedtestUtil
import v2ray.util.Utils

class LanuchActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    lateinit var binding: ActivityLanuchBinding
    /**
     * Progress dialog shared by the start, stop and broadcast paths: startV2Ray and the stop
     * confirmation show it, and the receiver branches dismiss it. It must be assigned before the
     * receiver is registered, because every branch reads dialog.isShowing.
     */
    lateinit var dialog: AlertDialog
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    private val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }
    /**
     * Multi-process mode lets the VPN service process and this activity share KEY_IS_RUNNING,
     * SELECTED_SERVER, SELECTED_SERVER_PER and KEY_DELAY_STOP.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private lateinit var installStateListener: InstallStateUpdatedListener
    var hasNotificationPermissionGranted = false
    /**
     * Registered as a field initializer so that registration happens before the activity is
     * started, which the Activity Result API requires.
     */
    val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            hasNotificationPermissionGranted = isGranted
        }

    /**
     * Handles status broadcasts sent with the action registered in onCreate, branching on the int
     * extra "key"; a missing extra reads as 0 and matches no branch.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                // Marks the VPN as running and keeps the progress dialog up for 3 seconds more.
                // The isDestroyed check is needed because the delayed runnable can run after the
                // activity is gone.
                31 -> {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        if (!isDestroyed && dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }, 3000)
                    ShowAdHelper.get()?.showInterstitialAd(this@LanuchActivity, this@LanuchActivity)
                    logEvent("VPN操作", "启动VPN成功")
                    binding.tvToggleStatus.text = "VPN:ON"
                    mainStorage?.encode("KEY_IS_RUNNING", true)

                }

                // Turns the switch off, and after 2 seconds dismisses the progress dialog and
                // shows an interstitial. KEY_IS_RUNNING is not changed here, so the switch
                // listener's stop branch asks for confirmation only if the flag is still true and
                // the service is still listed.
                33 -> {
                    binding.switcher.isChecked = false
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        if (!isDestroyed && dialog.isShowing) {
                            dialog.dismiss()
                        }
                        ShowAdHelper.get()
                            ?.showInterstitialAd(this@LanuchActivity, this@LanuchActivity)
                    }, 2000)
                }

                // Clears the selected server and the running flag. Because SELECTED_SERVER has
                // just been removed, the isEnabled line below always disables the switch until the
                // key is written again and a key-70 broadcast arrives.
                41 -> {
                    logEvent("VPN操作", "停止VPN成功")
                    mainStorage?.remove("SELECTED_SERVER")
                    binding.tvSelect.text = getString(R.string.select_location)
                    mainStorage?.encode("KEY_IS_RUNNING", false)
                    binding.tvToggleStatus.text = "VPN:OFF"
                    binding.switcher.isEnabled = !mainStorage?.decodeString("SELECTED_SERVER")
                        .isNullOrEmpty()
                    // With KEY_DELAY_STOP set, the progress dialog stays up until the review
                    // request completes, whether or not it succeeds; otherwise it is dismissed at
                    // once. The interstitial below is shown in both cases without waiting.
                    if (mainStorage?.decodeBool("KEY_DELAY_STOP", false) == true) {
                        val manager = ReviewManagerFactory.create(this@LanuchActivity)
                        manager.requestReviewFlow().addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // We got the ReviewInfo object
                                val reviewInfo = task.result
                                if (reviewInfo != null) {
                                    val flow = manager.launchReviewFlow(
                                        this@LanuchActivity, reviewInfo
                                    )
                                    flow.addOnCompleteListener {
                                        // The flow has finished. The API does not indicate whether the user
                                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                                        // matter the result, we continue our app
                                    }
                                }
                            }
                            if (!isDestroyed && dialog.isShowing) {
                                dialog.dismiss()
                            }
                        }
                    } else {
                        if (!isDestroyed && dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }
                    ShowAdHelper.get()?.showInterstitialAd(this@LanuchActivity, this@LanuchActivity)
                }

                // Refreshes the screen from the stored selection: the switch is enabled only for a
                // non-empty server id, and the location label changes only when the decoded config
                // has non-blank remarks, so a missing config keeps the old text.
                70 -> {
                    // 回传状态
                    ShowAdHelper.get()?.showInterstitialAd(this@LanuchActivity, this@LanuchActivity)
                    binding.switcher.isEnabled = !mainStorage?.decodeString("SELECTED_SERVER")
                        .isNullOrEmpty()
                    val serverId = mainStorage?.decodeString("SELECTED_SERVER")
                    val config = if (serverId != null) {
                        MmkvManager.decodeServerConfig(serverId)
                    } else {
                        null
                    }
                    val remarks = config?.remarks
                    if (!remarks.isNullOrBlank()) {
                        binding.tvSelect.text = remarks
                    }
                    // Copies the current selection, possibly null, into SELECTED_SERVER_PER.
                    mainStorage?.encode("SELECTED_SERVER_PER", serverId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initInterstitialAd()
        initNativeAdView()
        initNativeBannerAdView()
        dialog = SpotsDialog.Builder().setContext(this).build()
        binding = ActivityLanuchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        val toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navView.setNavigationItemSelectedListener(this)
        binding.version.text = "v1.5.3 (${SpeedtestUtil.libVersion})"
        // Prefers a native ad view from ShowAdHelper; when none is ready, a medium-rectangle AdMob
        // banner is created and loaded in its place. The second ad frame below follows the same
        // rule with a large banner.
        val nativeView = ShowAdHelper.get()?.showNativeAdView()
        if (nativeView != null) {
            binding.adFrame.addView(nativeView)
        } else {
            // 加载banner广告
            val adView = AdView(this)
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            binding.adFrame.addView(adView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }

        val nativeBannerView = ShowAdHelper.get()?.showNativeBannerAdView()
        if (nativeBannerView != null) {
            binding.adFrame2.addView(nativeBannerView)
        } else {
            // 加载banner广告
            val adView = AdView(this)
            adView.setAdSize(AdSize.LARGE_BANNER)
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            binding.adFrame2.addView(adView)
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }

        binding.cardView.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
        binding.switcher.setShadowEffect(true)
        // Setting isChecked in code also fires this listener, so each branch first checks the
        // stored flag and the service list and returns if the requested state already holds. For
        // example, pressing disagree in the stop dialog sets isChecked back to true, and the start
        // branch returns because KEY_IS_RUNNING is still true.
        binding.switcher.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // 开启VPN
                if (mainStorage?.decodeBool("KEY_IS_RUNNING") != false || isServiceRunning(
                        this@LanuchActivity, V2RayVpnService::class.java.name
                    )
                ) {
                    // A null mainStorage makes the flag read as null, which is not false, so the
                    // start branch also returns in that case.
                    return@setOnCheckedChangeListener
                }
                val nativeView = ShowAdHelper.get()?.showNativeAdView()
                // This local dialog shadows the progress-dialog field; the stop branch reaches the
                // field explicitly through this@LanuchActivity.
                val dialog = MaterialDialog(this).title(R.string.tips).message(R.string.confirm_start)
                    .positiveButton(R.string.agree) {

                        // On Android 13 and later this asks for notification permission, but the
                        // VPN consent below runs without waiting for its result.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // prepare returns null when consent has already been given. The code then
                        // calls onActivityResult directly with request code 1 and RESULT_OK, so
                        // both paths reach startV2Ray the same way.
                        val intent = VpnService.prepare(this@LanuchActivity)
                        if (intent == null) {
                            onActivityResult(1, RESULT_OK, null)
                        } else {
                            startActivityForResult(intent, 1)
                        }
                    }.negativeButton(R.string.disagree) {
                        it.dismiss()
                        binding.switcher.isChecked = false
                    }
                if (nativeView != null) {
                    dialog.customView(view = nativeView)
                }
                dialog.show()
            } else {
                // 关闭VPN
                if (mainStorage?.decodeBool("KEY_IS_RUNNING") != true || !isServiceRunning(
                        this@LanuchActivity, V2RayVpnService::class.java.name
                    )
                ) {
                    return@setOnCheckedChangeListener
                }
                val nativeView = ShowAdHelper.get()?.showNativeAdView()
                val dialog = MaterialDialog(this)
                    .title(R.string.tips).message(R.string.confirm_stop).positiveButton(R.string.agree) {
                        // The progress dialog shown next is dismissed by the key-41 broadcast once
                        // the service reports that it has stopped.
                        Utils.stopVService(this)
                        this@LanuchActivity.dialog.show()
                    }.negativeButton(R.string.disagree) {
                        it.dismiss()
                        binding.switcher.isChecked = true
                    }
                if (nativeView != null) {
                    dialog.customView(view = nativeView)
                }
                dialog.show()
            }
        }
        val remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // Fetches within 1800 seconds (30 minutes) of the last one are served from the cache
            // rather than the network.
            minimumFetchIntervalInSeconds = 1800L
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // 设置默认参数
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Passing this activity scopes the listener to the activity's lifecycle. RemoteNodeInfo is
        // updated only on success, so a failed fetch leaves its previous values in place.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                RemoteNodeInfo.NODE_INFO = remoteConfig.getString("NodeConfig")
                RemoteNodeInfo.ALLOW_SELF = remoteConfig.getBoolean("allow_self")
                RemoteNodeInfo.PROBABILITY = remoteConfig.getDouble("probability")
                // The logged figure is 100 minus the probability; for example, a fetched value of
                // 30 logs 70.
                logEvent(
                    "自身白名单设置",
                    "允许：" + RemoteNodeInfo.ALLOW_SELF + "\n" + "代理概率：" + (100 - RemoteNodeInfo.PROBABILITY)
                )
            }
        }
        //初始化广播
        ContextCompat.registerReceiver(
            this,
            mMsgReceiver,
            IntentFilter("com.v2ray.ang.action.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ShowAdHelper.get()?.showInterstitialAd(this, this)
        // SELECTED_SERVER is cleared on every creation, so the OFF branch below always leaves the
        // switch disabled until a server is chosen and a key-70 broadcast re-enables it.
        mainStorage?.remove("SELECTED_SERVER")
        // Both the persisted flag and the running-service list must agree before the UI shows ON.
        // A stale flag left by a killed service alone is not enough, and is cleared so that the
        // switch can start the VPN again.
        if (mainStorage?.decodeBool("KEY_IS_RUNNING") == true && isServiceRunning(
                this@LanuchActivity, V2RayVpnService::class.java.name
            )
        ) {
            binding.tvToggleStatus.text = "VPN:ON"
            binding.switcher.isChecked = true
        } else {
            binding.tvToggleStatus.text = "VPN:OFF"
            mainStorage?.encode("KEY_IS_RUNNING", false)
            binding.switcher.isChecked = false
            binding.switcher.isEnabled = !mainStorage?.decodeString("SELECTED_SERVER")
                .isNullOrEmpty()
        }
        // Assigned before registration because onDestroy unregisters this same lateinit instance.
        installStateListener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // 显示更新下载完成的提示
                showUpdateDownloadedSnackbar()
            }
        }
        appUpdateManager.registerListener(installStateListener)

        // Check for updates
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            val updateAvailability = appUpdateInfo.updateAvailability()
            if (updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
                val isUpdateTypeAllowed =
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                if (isUpdateTypeAllowed) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,  // The current {@link AppUpdateInfo} for the update
                        AppUpdateType.FLEXIBLE,  // The update type : FLEXIBLE
                        this,  // activity property, can pass anything that implements {@link Activity}
                        1024 // A request code to identify update request
                    )
                }
            }
        }.addOnFailureListener { e: Exception ->
            Log.e("FlexibleUpdateActivity", "Failed to check for update: $e")
        }
    }

    /**
     * Matches running services by fully qualified class name and returns false for a null or empty
     * name. The platform list is capped at 30 entries here, so a service beyond that cap is
     * reported as not running.
     */
    private fun isServiceRunning(context: Context, className: String?): Boolean {
        if (className.isNullOrEmpty()) return false
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningServices = activityManager.getRunningServices(30)
        if (runningServices.isEmpty()) {
            return false
        }
        var isRunning = false
        // The loop does not stop at the first match; the result is the same either way.
        for (serviceInfo in runningServices) {
            if (serviceInfo.service.className == className) {
                isRunning = true
            }
        }
        return isRunning
    }

    /**
     * Undoes both registrations made in onCreate; the receiver would otherwise stay registered
     * after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mMsgReceiver)
        appUpdateManager.unregisterListener(installStateListener)
    }

    /**
     * Returns silently when no server is selected, leaving the switch checked and the progress
     * dialog hidden. Otherwise the progress dialog stays up until a receiver branch dismisses it.
     */
    private fun startV2Ray() {
        val serverId = mainStorage?.decodeString("SELECTED_SERVER")
        // 启动节点
        if (serverId.isNullOrEmpty()) {
            return
        }
        V2RayServiceManager.startV2Ray(this)
        dialog.show()
    }

    /**
     * Re-checks on each resume so that the install prompt also appears for a download that
     * finished while the activity was paused or not yet listening.
     */
    override fun onResume() {
        super.onResume()
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // 显示更新下载完成的提示
                showUpdateDownloadedSnackbar()
            }
        }
    }

    /**
     * The snackbar stays until acted on; its action asks the update manager to complete the
     * downloaded update.
     */
    private fun showUpdateDownloadedSnackbar() {
        Snackbar.make(
            binding.drawerLayout,
            "Update downloaded!",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("Install") {
            // 完成更新（重启应用）
            appUpdateManager.completeUpdate()
        }.show()
        logEvent("UpdateApp", "downloaded")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Request code 1 is VPN consent. Anything other than RESULT_OK leaves the VPN stopped
            // and turns the switch back off.
            1 -> if (resultCode == RESULT_OK) {
                startV2Ray()
            } else {
                binding.switcher.isChecked = false
                super.onActivityResult(requestCode, resultCode, data)
            }

            // Result of the flexible update flow started in onCreate; a non-OK result is only
            // logged, and the flow is not retried.
            1024 -> {
                // 更新流程的回调
                if (resultCode != RESULT_OK) {
                    Log.e("MY_APP", "Update flow failed! Result code: $resultCode")
                }
            }
        }

    }

    /**
     * Returning true marks the item as selected, and the drawer is closed whichever item was
     * picked. Settings and Logcat receive the current running flag as the "isRunning" extra.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent.putExtra("isRunning", mainStorage?.decodeBool("KEY_IS_RUNNING", false)))
            }

            R.id.user_asset_setting -> startActivity(Intent(this, UserAssetActivity::class.java))
            R.id.policy -> {
                ShowAdHelper.get()?.showInterstitialAd(this, this)
                val uri = Uri.parse("https://app-site.example/privacy-policy.html")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }

            R.id.github -> {
                ShowAdHelper.get()?.showInterstitialAd(this, this)
                val uri = Uri.parse("https://github.com/example-dev/example-app")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }

            R.id.issues -> {
                ShowAdHelper.get()?.showInterstitialAd(this, this)
                val uri = Uri.parse("https://github.com/example-dev/example-app/issues")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }

            R.id.logcat -> {
                val intent = Intent(this, LogcatActivity::class.java)
                startActivity(intent.putExtra("isRunning", mainStorage?.decodeBool("KEY_IS_RUNNING", false)))
            }
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The confirmation dialog offers an optional native ad as its custom view, the same way as the
     * switch dialogs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // The back key is consumed here unless the drawer is open, which onBackPressed closes.
        // Confirming moves the task to the background instead of finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && !binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // 确认退出
            val nativeView = ShowAdHelper.get()?.showNativeAdView()
            val dialog = MaterialDialog(this).title(R.string.tips).message(R.string.exit_tips)
                .positiveButton(R.string.agree) {
                    moveTaskToBack(false)
                }.negativeButton(R.string.disagree) {
                    it.dismiss()
                }
            if (nativeView != null) {
                dialog.customView(view = nativeView)
            }
            dialog.show()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Here the confirmation calls super.onBackPressed, which finishes the activity, unlike
     * onKeyDown's confirmation, which only moves the task to the background.
     */
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            // 确认退出
            val nativeView = ShowAdHelper.get()?.showNativeAdView()
            val dialog = MaterialDialog(this).title(R.string.tips).message(R.string.exit_tips)
                .positiveButton(R.string.agree) {
                    super.onBackPressed()
                }.negativeButton(R.string.disagree) {
                    it.dismiss()
                }
            if (nativeView != null) {
                dialog.customView(view = nativeView)
            }
            dialog.show()
        }
    }
}
