/*
 * Lets XML children of a FrameLayout be placed inside a template layout instead of directly under
 * it. Each constructor runs inflateLayout, which inflates the template into this view and only
 * then sets parentView. The inflater's own addView calls therefore take the plain FrameLayout
 * path, while children added later from XML are routed by their parentId. Those children get
 * LayoutLoaderParams from generateLayoutParams(AttributeSet).
 */
package p.niska.helper

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import p.niska.core.R

/**
 * Inflates the layout set by layoutToLoad and places each child declared in XML into the view
 * whose id is given by its layout_parentId.
 */
class LayoutLoader : FrameLayout {
    /**
     * Set only when layoutToLoad is non-zero; while it is null, addView behaves as a plain
     * FrameLayout.
     */
    var parentView: ViewGroup? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context, attrs, 0, 0)
    }

    fun inflateLayout(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.LayoutLoader, defStyleAttr, defStyleRes)
        val layoutToLoad = a.getResourceId(R.styleable.LayoutLoader_layoutToLoad, 0)
        a.recycle()
        if (layoutToLoad != 0) {
            // With a non-null root, inflate attaches the template to this view and returns that
            // root, so view and parentView are this LayoutLoader itself.
            val view = LayoutInflater.from(context).inflate(layoutToLoad, this)
            val frameParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            view.layoutParams = frameParams
            parentView = view as ViewGroup
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (parentView == null) {
            super.addView(child, index, params)
        } else {
            val parentId = (params as LayoutLoaderParams).parentId
            if (parentId != 0) {
                // The child goes to the first matching ViewGroup in the inflated tree; if no
                // ViewGroup has that id, the child is not added anywhere.
                parentView!!.findViewById<ViewGroup>(parentId)?.addView(child, index, params)
            } else {
                // Once a template is loaded, every child must name its target with
                // layout_parentId.
                throw Exception()
            }
        }
    }

    public override fun checkLayoutParams(params: ViewGroup.LayoutParams?): Boolean {
        return params is LayoutLoaderParams
    }

    public override fun generateDefaultLayoutParams(): FrameLayout.LayoutParams? {
        return LayoutLoaderParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }


    public override fun generateLayoutParams(params: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        // Kotlin picks the overload by static type, so this uses the ViewGroup.LayoutParams
        // constructor and parentId starts at 0.
        return LayoutLoaderParams(params!!)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): FrameLayout.LayoutParams {
        return LayoutLoaderParams(context, attrs!!)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflateLayout(context, attrs, defStyleAttr, defStyleRes)
    }

    class LayoutLoaderParams : FrameLayout.LayoutParams {
        var parentId = 0

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val a = c.obtainStyledAttributes(attrs, R.styleable.LayoutLoader_Layout)
            parentId = a.getResourceId(R.styleable.LayoutLoader_Layout_layout_parentId, 0)
            a.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.LayoutParams) : super(source)

        constructor(source: ViewGroup.MarginLayoutParams) : super(source)

        constructor(source: LayoutParams) : super(source)

        constructor(source: LayoutLoaderParams) : super(source) {
            parentId = source.parentId
        }
    }
}
