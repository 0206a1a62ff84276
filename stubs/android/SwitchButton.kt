// Stand-in for the SwitchButton library (not served): a plain switch with the library's shadow setting.
package com.suke.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class SwitchButton(context: Context, attrs: AttributeSet?) : Switch(context, attrs) {
    fun setShadowEffect(shadowEffect: Boolean) {
        elevation = if (shadowEffect) 4f else 0f
    }
}
