import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Starts the manifest's launcher entry, as the device's launcher would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(): ActivityController<T> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
}

fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)

/** What the screen shows: each text, each switch with its state, and each view's class where it holds no text. */
fun screen(view: View, indent: String = ""): String = indent + when (view) {
    is CompoundButton -> "${view.javaClass.simpleName} checked=${view.isChecked} enabled=${view.isEnabled}"
    is TextView -> "\"${view.text}\""
    else -> view.javaClass.simpleName
} + "\n" + if (view is ViewGroup) (0 until view.childCount).joinToString("") { screen(view.getChildAt(it), "$indent  ") } else ""
