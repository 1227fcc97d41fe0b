/*
 * Extension helpers that read one attribute from an XML DOM and render a scatter chart into a
 * bitmap.
 */
package app.camera2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.github.mikephil.charting.charts.ScatterChart
import org.w3c.dom.Document

/**
 * Reads attr from the first element with that tag; null if either is missing.
 */
fun Document.getXmlAttribute(tag: String, attr: String): String? =
        this.findXmlAttribute(tag, attr)

private fun Document.findXmlAttribute(tag: String, attr: String) =
        this.getElementsByTagName(tag).let { nl ->
            if (nl.length > 0) nl.item(0) else null
        }?.attributes?.getNamedItem(attr)?.nodeValue

/**
 * Sized from the chart's current width and height, so it needs a laid-out chart. The chart's
 * background is drawn first, or white if it has none.
 */
fun ScatterChart.chartToBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        background?.draw(this) ?: drawColor(Color.WHITE)
        this@chartToBitmap.draw(this)
    }
    return bitmap
}
