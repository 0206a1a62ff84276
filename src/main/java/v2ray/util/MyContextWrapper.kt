/*
 * Copies the given context's configuration and sets the new locale on the copy. It then wraps a
 * configuration context built from that copy, leaving the original context's configuration
 * unchanged.
 */
package v2ray.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

object MyContextWrapper {
    /** A context whose resources use the given locale. */
    fun wrap(context: Context, newLocale: Locale): ContextWrapper {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(newLocale)
        return ContextWrapper(context.createConfigurationContext(configuration))
    }
}
