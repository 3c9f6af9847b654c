/*
 * Watches the accelerometer while an AppCompatActivity is in the foreground and hands strong
 * shakes to a ShakeDetectorListener, which receives that activity. init must be called once with
 * the Application: it wires the dialog's disable callback and registers one object that is both
 * the lifecycle callback and the sensor listener. Resume registers the sensor and pause
 * unregisters it, so readings only arrive between the two. The public fields are shared, mutable
 * settings for the dialog's look and shake behaviour.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.view.dialog.ReportingDialog

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlin.math.sqrt

object ReportingTool {

    var showOnShake = true
    var showingOnShake = false
    var showCount = 0
    /**
     * One dialog instance, created when the object is first touched and reused for every show.
     */
    val dialog = ReportingDialog.newInstance()
    var colorAccent = Color.parseColor("#3F51B5")
    var colorDialogTitle = Color.WHITE
    var dialogtitle = "Report"

    private var resumed: AppCompatActivity? = null

    fun init(application: Application) {
        // The dialog calls this to clear showOnShake, which turns shake-triggered opening off.
        dialog.disableShake = object : DisableShakeCallback {
            override fun disableShake() {
                showOnShake = false
            }
        }
        val sensors = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks, SensorEventListener {
            override fun onActivityResumed(activity: Activity) {
                // Other activity types are skipped, so no listener is registered while they are in
                // front.
                if (activity !is AppCompatActivity) return
                resumed = activity
                sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
            }

            override fun onActivityPaused(activity: Activity) {
                // Any activity's pause clears the reference and stops readings, so a shake can
                // never target a paused screen.
                resumed = null
                sensors.unregisterListener(this)
            }

            override fun onSensorChanged(event: SensorEvent) {
                // Takes the first three components of the reading, in m/s².
                val (x, y, z) = event.values
                // The threshold is about 26.5 m/s². A device at rest reads about 9.8 and is
                // ignored, while a reading of 30 on one axis counts as a shake.
                if (sqrt(x * x + y * y + z * z) > 2.7f * SensorManager.GRAVITY_EARTH) ShakeDetectorListener().onShake(resumed)
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
