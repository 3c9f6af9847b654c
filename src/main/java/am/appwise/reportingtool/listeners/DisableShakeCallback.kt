/*
 * Single-method hook that ReportingTool implements to turn off shake-triggered opening.
 */
package am.appwise.reportingtool.listeners

interface DisableShakeCallback {
    fun disableShake()
}
