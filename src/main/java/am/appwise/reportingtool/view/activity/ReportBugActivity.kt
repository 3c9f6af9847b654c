/*
 * Screen where the user describes a bug or gives feedback next to the screenshot stored at
 * cacheDir/report, then hands both to a mail app. The screenshot must be written before start is
 * called. start passes two extras: whether this is a bug report, and a class name. These set the
 * screen title and the mail subject. On send, the file is shared through this package's
 * FileProvider with a read grant, and the screen finishes.
 */
package am.appwise.reportingtool.view.activity

import am.appwise.reportingtool.R

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import java.io.File

class ReportBugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bug)
        // If the extra is missing, this defaults to true, so the title becomes "Bug report".
        title = if (intent.getBooleanExtra("isBug", true)) "Bug report" else "Feedback"
        val screenshot = File(cacheDir, "report")
        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // image empty.
        findViewById<ImageView>(R.id.screenshot).setImageBitmap(BitmapFactory.decodeFile(screenshot.path))

        findViewById<View>(R.id.send).setOnClickListener {
            // Looks up the authority of the FileProvider declared for this package;
            // getProviderInfo throws NameNotFoundException if none is declared.
            val authority = packageManager.getProviderInfo(ComponentName(this, FileProvider::class.java), 0).authority
            startActivity(Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                // For example "Bug report: com.example.MainActivity"; a null class name shows as
                // "null".
                putExtra(Intent.EXTRA_SUBJECT, "$title: ${intent.getStringExtra("className")}")
                putExtra(Intent.EXTRA_TEXT, findViewById<EditText>(R.id.description).text.toString())
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ReportBugActivity, authority, screenshot))
                // Without this grant, the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
            finish()
        }
    }

    companion object {

        fun start(context: Context, isBug: Boolean, className: String?) {
            context.startActivity(Intent(context, ReportBugActivity::class.java).putExtra("isBug", isBug).putExtra("className", className))
        }
    }
}
