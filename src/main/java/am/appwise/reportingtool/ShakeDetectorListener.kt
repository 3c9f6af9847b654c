/*
 * Reacts to a shake by showing the shared ReportingTool dialog. It does nothing if showOnShake is
 * off or if a dialog from an earlier shake is still open. showingOnShake is set when the dialog is
 * shown and cleared by the dismiss listener installed here.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.listeners.OnDismissListener
import am.appwise.reportingtool.listeners.OnShakeListener

import android.support.v7.app.AppCompatActivity
import android.util.Log

class ShakeDetectorListener : OnShakeListener {

    override fun onShake(activity: AppCompatActivity?) {
        if (!ReportingTool.showOnShake) return
        if (!ReportingTool.showingOnShake) {
            ReportingTool.showCount++
            Log.e("Count", ReportingTool.showCount.toString())
            // activity!! throws if the shake callback arrives without an activity.
            ReportingTool.dialog.show(activity!!.supportFragmentManager, "")
            // Only the fifth and sixth shows call setHideShake(true), which makes the shake row
            // visible.
            if (ReportingTool.showCount in 5..6) {
                ReportingTool.dialog.setHideShake(true)
            }
            ReportingTool.showingOnShake = true
            ReportingTool.dialog.onDismissListener = object : OnDismissListener {
                override fun onDismiss() {
                    ReportingTool.showingOnShake = false
                }
            }
        }
    }

}
