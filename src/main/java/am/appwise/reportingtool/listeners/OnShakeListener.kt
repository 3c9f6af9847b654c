/*
 * Receives a shake notification along with the foreground activity, which may be null.
 */
package am.appwise.reportingtool.listeners

import android.support.v7.app.AppCompatActivity

interface OnShakeListener {
    fun onShake(activity: AppCompatActivity?)
}
