/*
 * Tests the layout controls under Robolectric by building each view from a made-up attribute set,
 * measuring or laying it out by hand, and checking the sizes it ends up with. attrs turns pairs of
 * attribute id and string value into an AttributeSet, and exactly builds an EXACTLY measure spec,
 * so each test sets both the XML a control reads and the space it gets. The last test drives the
 * width and height ratio helpers, which size views from the root view's dimensions and the
 * top-level heightRatios map.
 */
package p.niska.layout

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.receiver.LayoutChangeListener
import app.receiver.applyWidthRatio
import app.receiver.heightRatios
import app.ui.AutoSizeButton
import app.ui.AutoSizeTextView
import app.ui.TableLayoutRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import p.niska.core.R
import p.niska.helper.LayoutLoader
import android.support.percent.R as PercentR

@RunWith(RobolectricTestRunner::class)
class LayoutControlsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Values are strings written as they would be in XML, so the builder resolves references such
     * as layout and id names.
     */
    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * An EXACTLY spec forces the given size whatever the view asks for.
     */
    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    @Test
    fun autoSizeControlsFitTheirTextAndTopDrawableToTheirWidth() {
        // The text size should be the content width divided by textCapacity: (500 − 20 − 20) / 10
        // = 46.
        val text = AutoSizeTextView(context, attrs(R.attr.textCapacity to "10"))
        text.setPadding(20, 0, 20, 0)
        text.measure(exactly(500), MeasureSpec.UNSPECIFIED)
        assertEquals(46f, text.textSize, 0.01f)

        // The drawable should be scaled to drawableTopPercent of the width while keeping its
        // aspect: 0.25 × 400 = 100 wide, so the 100×50 bitmap stays 100×50.
        val button = AutoSizeButton(context, attrs(R.attr.textCapacity to "4", R.attr.drawableTopPercent to "0.25"))
        val icon = BitmapDrawable(context.resources, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888))
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
        button.setPadding(0, 0, 0, 0)
        // Sizing happens on layout, not only on measure, so only layout is called here.
        button.layout(0, 0, 400, 300)
        // With no padding, 400 / 4 gives a text size of 100.
        assertEquals(100f, button.textSize, 0.01f)
        assertEquals(100, button.compoundDrawables[1].bounds.width())
        assertEquals(50, button.compoundDrawables[1].bounds.height())
    }

    @Test
    fun percentLinearLayoutSizesChildrenByPercent() {
        val layout = PercentLinearLayout(context)
        val child = View(context)
        // Width is 50% of 400, which is 200, and the 10% height is taken from the 400 width
        // (giving 40) and not from the 300 height (which would give 30).
        layout.addView(child, layout.generateLayoutParams(attrs(PercentR.attr.layout_widthPercent to "50%", PercentR.attr.layout_heightPercent to "10%")))
        layout.measure(exactly(400), exactly(300))
        assertEquals(200, child.measuredWidth)
        // Heights resolve against the width too.
        assertEquals(40, child.measuredHeight)
    }

    @Test
    fun percentConstraintLayoutCapsItsReferenceWidthByTheRatio() {
        val layout = PercentConstraintLayout(context, attrs(R.attr.layout_referenceDimensionRatio to "4:3"))
        val child = View(context)
        // This child's 50% of the 450 reference width gives the expected 225.
        layout.addView(child, layout.generateLayoutParams(attrs(PercentR.attr.layout_widthPercent to "50%", PercentR.attr.layout_heightPercent to "50%")))
        val image = ImageView(context)
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        // The image's intrinsic bitmap size, 200 by 100, is expected to become its dimensionRatio
        // as a string.
        layout.addView(image, layout.generateLayoutParams(attrs(R.attr.layout_constraintIntrinsicDimensionRatio to "true")))
        layout.measure(exactly(1000), exactly(600))
        // 600 < 1000 * 4/3, so the reference width is 600 / (4/3) = 450.
        assertEquals(225, child.measuredWidth)
        assertEquals("200:100", (image.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)

        // An H prefix inverts the ratio, so 16:9 becomes 9/16 = 0.5625, and a bare number such as
        // 1.5 is used as it is.
        assertEquals(0.5625f, PercentConstraintLayout(context, attrs(R.attr.layout_referenceDimensionRatio to "H,16:9")).dimensionRatio, 1e-6f)
        assertEquals(1.5f, PercentConstraintLayout(context, attrs(R.attr.layout_referenceDimensionRatio to "1.5")).dimensionRatio, 1e-6f)
        // A ratio with a zero part gives NaN.
        assertTrue(PercentConstraintLayout(context, attrs(R.attr.layout_referenceDimensionRatio to "W,0:9")).dimensionRatio.isNaN())
    }

    @Test
    fun layoutLoaderPutsEachChildIntoItsParentId() {
        // The loader inflates the given layout inside itself, and each added child goes into the
        // view named by its layout_parentId.
        val loader = LayoutLoader(context, attrs(R.attr.layoutToLoad to "@layout/abc_screen_simple"))
        val child = View(context)
        val size = arrayOf(android.R.attr.layout_width to "10px", android.R.attr.layout_height to "10px")
        loader.addView(child, loader.generateLayoutParams(attrs(*size, R.attr.layout_parentId to "@id/action_bar_activity_content")))
        assertSame(loader.findViewById(R.id.action_bar_activity_content), child.parent)

        // A child without layout_parentId has nowhere to go, so addView throws.
        assertThrows(Exception::class.java) { loader.addView(View(context), loader.generateLayoutParams(attrs(*size))) }
    }

    @Test
    fun tableRecyclerViewReadsItsLayoutAndTable() {
        // layoutID resolves to the layout resource given in XML, and table names a string array.
        val table = TableLayoutRecyclerView(context, attrs(R.attr.layout to "@layout/abc_screen_simple", R.attr.table to "@android:array/phoneTypes"))
        assertEquals(R.layout.abc_screen_simple, table.layoutID)
        // Made in code, it has neither.
        assertEquals(-1, TableLayoutRecyclerView(context).layoutID)
    }

    @Test
    fun scaleTableSizesViewsFromTheRootWidth() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val view = View(activity)
        root.addView(view, FrameLayout.LayoutParams(10, 10))
        activity.setContentView(root)
        root.measure(exactly(300), exactly(600))
        root.layout(0, 0, 300, 600)
        // The expectation uses the root's width, or three quarters of its height when the height
        // is under 4/3 of the width; for 300×600, 600 ≥ 400, so the width of 300 would be used.
        val reference = view.rootView.width.let { w -> view.rootView.height.let { h -> if (h < w * 4 / 3) h * 3 / 4 else w } }
        applyWidthRatio(view, 0.5)
        assertEquals(reference / 2, view.layoutParams.width)

        // heightRatios is keyed by view and read when the layout changes.
        heightRatios[view] = 0.25
        // A layout change should reapply the height ratio and leave the width set earlier
        // unchanged.
        LayoutChangeListener.onLayoutChange(root, 0, 0, 0, 0, 0, 0, 0, 0)
        assertEquals(reference / 4, view.layoutParams.height)
        assertEquals(reference / 2, view.layoutParams.width)
    }
}
