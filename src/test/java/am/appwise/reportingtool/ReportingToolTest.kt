/*
 * Robolectric tests that drive ReportingTool end to end. Each test adds a fake accelerometer,
 * calls init, starts a resumed AppCompat host, then feeds sensor readings and clicks views in the
 * shared dialog. ReportingTool is a singleton, so its settings and dialog carry over between
 * tests; setUp resets the shake flags. The tests check how shakes open the dialog, the styling of
 * the dialog, and the mail or report screens its rows start.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.view.activity.ReportBugActivity
import android.content.Intent
import android.graphics.*
import android.hardware.*
import android.os.*
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportingToolTest {

    class HostActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The AppCompat theme has to be set before super.onCreate so that AppCompat views can
            // inflate.
            setTheme(R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
        }
    }

    private val dialog = ReportingTool.dialog
    private val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)!!
    private lateinit var host: HostActivity

    @Before
    fun setUp() {
        // Reset because an earlier test may have turned shaking off or raised the count.
        ReportingTool.showOnShake = true
        ReportingTool.showCount = 0
        // The sensor is added before the host resumes, so getDefaultSensor finds it when the
        // listener registers.
        shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
        ReportingTool.init(RuntimeEnvironment.getApplication())
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /**
     * Sends the reading (0, y, 0): y = 9.8 stays below the roughly 26.5 threshold, and y = 30
     * exceeds it.
     */
    private fun move(y: Float) = shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, y, 0f)).build())

    private fun <T : View> view(id: Int) = dialog.view!!.findViewById<T>(id)

    private fun tap(id: Int) {
        view<View>(id).performClick()
        // Runs the work posted to the main looper, such as dialog transactions, before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun shakesOpenDialogOnceAtATimeAndFifthOffersToTurnShakingOff() {
        // Gravity alone must not open the dialog.
        move(9.8f)
        assertFalse(dialog.isAdded)
        repeat(5) {
            move(30f)
            // A second shake while the dialog is open must not raise the count, so each round adds
            // exactly one.
            move(30f)
            assertEquals(it + 1, ReportingTool.showCount)
            // The row for turning shaking off appears only on the fifth showing (it == 4).
            assertEquals(if (it == 4) View.VISIBLE else View.GONE, view<View>(R.id.shake).visibility)
            // The feedback tap has to close the dialog so that the next round's shake can open it
            // again.
            if (it < 4) tap(R.id.feedback)
        }
        // The dialog's disable callback should clear showOnShake, so the next shake opens nothing.
        tap(R.id.shake)
        move(30f)
        assertFalse(ReportingTool.showOnShake || dialog.isAdded)
    }

    @Test
    fun dialogShowsTitleAndAccentAndItsRowsMailTheMakersAndAskForFeedback() {
        // These are set before the shake so the dialog picks them up when it is shown.
        ReportingTool.dialogtitle = "Tell us"
        ReportingTool.colorDialogTitle = Color.RED
        ReportingTool.colorAccent = Color.GREEN
        move(30f)
        assertEquals("Tell us", view<TextView>(R.id.title).text)
        assertEquals(Color.RED, view<TextView>(R.id.title).currentTextColor)
        // The accent colour is expected as an SRC_IN colour filter on the header background.
        assertEquals(PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view<View>(R.id.header).background.colorFilter)
        tap(R.id.logo)
        val mail = shadowOf(host).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:", "Reporting tool"), listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT)))
        // Makes later activity starts throw if nothing resolves; the second logo tap must not let
        // that escape.
        shadowOf(host.application).checkActivities(true)
        tap(R.id.logo)
        tap(R.id.feedback)
        // The feedback row opens the report screen with isBug false.
        assertFalse(shadowOf(host).nextStartedActivity.getBooleanExtra("isBug", true))
    }

    @Test
    fun bugRowOpensReportScreenThatMailsScreenshot() {
        move(30f)
        tap(R.id.bug)
        assertFalse(dialog.isAdded)
        // ISO_8859_1 maps each byte to one character, so the file must start with the PNG
        // signature.
        assertEquals("\u0089PNG", String(File(host.cacheDir, "report").readBytes(), Charsets.ISO_8859_1).take(4))
        val started = shadowOf(host).nextStartedActivity
        assertEquals(ReportBugActivity::class.java.name, started.component!!.className)
        // The report screen is built from the captured intent so that its extras reach onCreate.
        val report = Robolectric.buildActivity(ReportBugActivity::class.java, started).setup().get()
        assertNotNull(report.findViewById<ImageView>(R.id.screenshot).drawable)
        report.findViewById<EditText>(R.id.description).setText("It crashed")
        report.findViewById<View>(R.id.send).performClick()
        val mail = shadowOf(report).nextStartedActivity
        assertEquals("It crashed", mail.getStringExtra(Intent.EXTRA_TEXT))
        // The subject joins the title chosen by isBug with the host's class name.
        assertEquals("Bug report: " + host.javaClass.canonicalName, mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The stream must be the FileProvider URI for cacheDir/report.
        assertEquals("content://am.appwise.reportingtool.fileprovider/report/report", mail.extras!!.get(Intent.EXTRA_STREAM).toString())
    }
}
