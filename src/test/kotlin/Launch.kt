import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import sail.LanuchActivity
import v2ray.ui.MainActivity
import java.util.concurrent.TimeUnit

/**
 * The Robolectric application every helper shares.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the manifest's launcher entry, as the device's launcher would, and lets its first loads answer. */
fun startApp(): LanuchActivity {
    // The launcher entry is read from the manifest, not named, so tests start what the manifest
    // declares.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<LanuchActivity>
    // idle(1) runs main-looper tasks due within a second, letting first loads such as ads and
    // remote config answer.
    return Robolectric.buildActivity(launcher, intent).setup().get().also { idle(1) }
}

/**
 * Runs tasks due within this many seconds; 0 runs only those due now.
 */
fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** Builds the screen that the activity asked for last, as the system would. */
fun <T : Activity> opened(from: Activity, screen: Class<T>): ActivityController<T> {
    // The assert fails if the started screen is another one.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(ComponentName(app, screen), intent.component)
    return Robolectric.buildActivity(screen, intent).setup()
}

/** Opens the drawer and taps the item with this title. */
fun LanuchActivity.tapDrawer(title: String) {
    // Drawer slides are animated; without settling, isDrawerOpen and item taps see a half-open
    // drawer.
    binding.drawerLayout.openDrawer(GravityCompat.START)
    settleDrawer()
    (binding.navView.find(title).parent as View).performClick()
    // The tap closes the drawer, which is settled again before the next check.
    settleDrawer()
}

/** Lets the drawer's slide end, as the next drawn frame would. */
fun LanuchActivity.settleDrawer() {
    // idle(1) advances the slide, computeScroll moves the drawer to its end, then idle runs what
    // that posted.
    idle(1)
    binding.drawerLayout.computeScroll()
    idle()
}

/** Taps the positive (or negative) button of the material dialog on screen. */
fun answerDialog(agree: Boolean) {
    (ShadowDialog.getLatestDialog() as MaterialDialog)
        .getActionButton(if (agree) WhichButton.POSITIVE else WhichButton.NEGATIVE).performClick()
    // Idles so the button's effects, like moving the task back, take place.
    idle()
}

/** Taps the card, which opens the server list. */
fun LanuchActivity.openServerList(): ListView {
    // The card starts MainActivity, which is then built as the system would.
    binding.cardView.performClick()
    return opened(this, MainActivity::class.java).get().window.decorView.all().filterIsInstance<ListView>().single()
}

/** Taps the server at this position of the list. */
fun LanuchActivity.chooseServer(position: Int = 0) {
    // Null view and id 0: only the position matters to the list's click listener.
    openServerList().performItemClick(null, position, 0)
    idle()
}

/** The first view showing exactly this text. */
fun View.find(text: String): View = all().first { it is TextView && it.text.toString() == text }

/**
 * Depth-first, each parent before its children.
 */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else listOf()

/** What the screen shows: each text, each switch with its state, and each other view's class. */
fun screen(view: View, indent: String = ""): String = indent + when (view) {
    is CompoundButton -> "${view.javaClass.simpleName} checked=${view.isChecked} enabled=${view.isEnabled}"
    is TextView -> "\"${view.text}\""
    else -> view.javaClass.simpleName
} + "\n" + if (view is ViewGroup) (0 until view.childCount).joinToString("") { screen(view.getChildAt(it), "$indent  ") } else ""
