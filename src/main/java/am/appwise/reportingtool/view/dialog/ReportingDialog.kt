/*
 * Shows a transparent dialog with a tinted header and four actions: bug report, feedback,
 * disabling shake, and an email link. Both the bug and feedback actions save a PNG of the host
 * activity's root view to a cache file, start ReportBugActivity with a flag and the host's class
 * name, then dismiss. Each dismissal runs onDismissListener, which ShakeDetectorListener uses to
 * clear its showing flag. Disabling shake is passed to the external disableShake callback.
 */
package am.appwise.reportingtool.view.dialog

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.listeners.OnDismissListener
import am.appwise.reportingtool.utils.screenshot
import am.appwise.reportingtool.view.activity.ReportBugActivity

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ReportingDialog : DialogFragment() {

    var onDismissListener: OnDismissListener? = null
    var disableShake: DisableShakeCallback? = null

    /**
     * Commits with state loss allowed and runs the transaction at once. Any IllegalStateException
     * from adding the fragment is logged, not thrown.
     */
    override fun show(manager: FragmentManager, tag: String) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
            manager.executePendingTransactions()
        } catch (e: IllegalStateException) {
            Log.d("ReportingDialog", "Exception", e)
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_reporting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the window background so only the layout's own shapes show.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val header = ContextCompat.getDrawable(activity!!, R.drawable.bg_main_header)
        // SRC_IN keeps the drawable's shape but replaces its colours with the accent colour.
        header?.setColorFilter(ReportingTool.colorAccent, PorterDuff.Mode.SRC_IN)
        // The background setter needs API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.findViewById<FrameLayout>(R.id.header).background = header
        } else {
            @Suppress("DEPRECATION")
            view.findViewById<FrameLayout>(R.id.header).setBackgroundDrawable(header)
        }

        view.findViewById<AppCompatTextView>(R.id.title).setTextColor(ReportingTool.colorDialogTitle)
        view.findViewById<AppCompatTextView>(R.id.title).text = ReportingTool.dialogtitle

        view.findViewById<LinearLayout>(R.id.bug).setOnClickListener { reportABug() }
        view.findViewById<LinearLayout>(R.id.feedback).setOnClickListener { sendFeedback() }
        view.findViewById<LinearLayout>(R.id.shake).setOnClickListener { disableShake() }
        view.findViewById<AppCompatImageView>(R.id.logo).setOnClickListener { sendEmailToAppwise() }
    }

    private fun reportABug() {
        // Captures the activity's own window, which does not include the dialog's separate window.
        // The capture is cached before ReportBugActivity starts, and true marks a bug report.
        cacheBitmap(screenshot(activity!!.window.decorView.rootView))

        val className = activity!!.javaClass.canonicalName
        ReportBugActivity.start(activity!!, true, className)
        dismiss()
    }

    private fun sendFeedback() {
        // Same as reportABug, but passes false to ReportBugActivity.
        cacheBitmap(screenshot(activity!!.window.decorView.rootView))
        val className = activity!!.javaClass.canonicalName
        ReportBugActivity.start(activity!!, false, className)
        dismiss()
    }

    // Stores the screenshot as a PNG file named "report" in the cache directory
    private fun cacheBitmap(screenshotBmp: Bitmap) {
        // The fixed name means each capture overwrites the previous one.
        val cache = File(activity!!.cacheDir, "report")

        try {
            // use closes the stream even if compress throws; PNG is lossless, so quality 100 has
            // no effect. On failure the error is only printed, and the file may hold an older
            // capture or not exist.
            FileOutputStream(cache).use { fos ->
                screenshotBmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun disableShake() {
        // The shake row is hidden first; the callback runs after dismiss and is skipped if none is
        // set.
        view!!.findViewById<LinearLayout>(R.id.shake).visibility = View.GONE
        dismiss()

        disableShake?.disableShake()
    }

    /**
     * true makes the shake row visible and false hides it. view!! throws if this is called before
     * onCreateView or after the view is gone.
     */
    fun setHideShake(show: Boolean) {
        if (show) {
            view!!.findViewById<LinearLayout>(R.id.shake).visibility = View.VISIBLE
        } else {
            view!!.findViewById<LinearLayout>(R.id.shake).visibility = View.GONE
        }
    }

    private fun sendEmailToAppwise() {
        // ACTION_SENDTO with a mailto: URI targets email apps. Setting data after type clears the
        // type, so the intent carries only the URI.
        val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
        sendEmailIntent.type = "text/plain"
        sendEmailIntent.data = Uri.parse("mailto:")
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reporting tool")
        try {
            // If no app handles the intent, the exception is logged and nothing else happens.
            activity!!.startActivity(sendEmailIntent)
        } catch (e: ActivityNotFoundException) {
            Log.d("ReportingDialog", "Exception", e)
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the dismiss() calls from the action handlers, so the
        // shake flag is always reset.
        onDismissListener?.onDismiss()
    }

    companion object {

        /**
         * Plain constructor; no arguments bundle is attached.
         */
        fun newInstance(): ReportingDialog {
            return ReportingDialog()
        }
    }

}
