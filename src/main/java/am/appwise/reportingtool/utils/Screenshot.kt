/*
 * Renders a view at its current width and height into a new ARGB_8888 bitmap by drawing it onto a
 * canvas; a zero size makes createBitmap throw.
 */
package am.appwise.reportingtool.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

fun screenshot(view: View): Bitmap {
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
