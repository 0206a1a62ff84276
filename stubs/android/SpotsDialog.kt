// Stand-in for the SpotsDialog library (the served 0.4 and 0.7 have no Builder): a plain progress dialog.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.widget.ProgressBar

class SpotsDialog private constructor(context: Context) : AlertDialog(context) {
    init {
        setView(ProgressBar(context))
        setCancelable(false)
    }

    class Builder {
        private lateinit var context: Context

        fun setContext(context: Context) = apply { this.context = context }
        fun build(): AlertDialog = SpotsDialog(context)
    }
}
