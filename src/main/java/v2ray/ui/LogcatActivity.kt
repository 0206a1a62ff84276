/*
 * Runs `logcat -d` once in onCreate and reads its whole output on the main thread. The result goes
 * into a text view inside a ScrollView and is never refreshed.
 */
package v2ray.ui

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

/** Shows this app's log as `logcat -d` prints it. */
class LogcatActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = TextView(this)
        textView.text = Runtime.getRuntime().exec(arrayOf("logcat", "-d")).inputStream.bufferedReader().use { it.readText() }
        setContentView(ScrollView(this).apply { addView(textView) })
    }
}
