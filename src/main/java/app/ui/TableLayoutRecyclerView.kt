package app.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import p.niska.core.R

class TableLayoutRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var layoutID=-1
    init {
        layoutManager = LinearLayoutManager(this.context)


        // Indexes 0 and 1 below follow the order of this attribute array.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.layout, R.attr.table))
        layoutID = a.getResourceId(0, -1)
        val tableID = a.getResourceId(1, -1)

        // The table attribute names an array resource. Without it (a view made in code), there is
        // none to read.
        val table = if (tableID != -1) context.resources.obtainTypedArray(tableID) else null


        a.recycle()
        table?.recycle()
    }
}
