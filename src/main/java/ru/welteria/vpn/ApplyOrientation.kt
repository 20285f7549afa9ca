/*
 * Sets the activity's requested orientation from two flags: wide beats tall, and neither unlocks
 * it.
 */
package ru.welteria.vpn

import android.content.pm.ActivityInfo

fun MainActivity.applyOrientation(wide: Boolean, tall: Boolean) {
    this.requestedOrientation =
        if (wide) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else if (tall) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

}
