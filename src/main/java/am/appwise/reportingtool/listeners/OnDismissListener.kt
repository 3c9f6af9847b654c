/*
 * Callback with no arguments, run when ReportingDialog is dismissed.
 */
package am.appwise.reportingtool.listeners

interface OnDismissListener {
    fun onDismiss()
}
