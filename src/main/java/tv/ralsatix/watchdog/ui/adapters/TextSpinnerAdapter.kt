/*
 * Supplies a spinner with plain strings, showing each in the txtTitle view of item_spinner for
 * both closed and drop-down rows, and reuses rows through a holder kept in the view tag. Values
 * come from the constructor or setSpinnerValues, which replaces the list and asks the spinner to
 * redraw.
 */
package tv.ralsatix.watchdog.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import tv.ralsatix.watchdog.R

class TextSpinnerAdapter(spinnerValues: List<String>? = null) :
    BaseAdapter() {
    private var spinnerValues: ArrayList<String> = ArrayList()

    init {
        // A null argument leaves the list empty, so getCount returns 0.
        this.spinnerValues.addAll(spinnerValues ?: emptyList())
    }

    fun setSpinnerValues(spinnerValues: List<String>) {
        // Copies the input, so later edits to the caller's list don't reach the adapter without
        // another call.
        this.spinnerValues = ArrayList(spinnerValues)
        notifyDataSetChanged()
    }

    class SpinnerViewHolder {
        var txtTitle: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_spinner, null)
            val holder = SpinnerViewHolder()
            holder.txtTitle = convertView!!.findViewById(R.id.txtTitle)
            convertView.tag = holder
        }
        val s = spinnerValues[position]
        val holder = convertView.tag as SpinnerViewHolder
        holder.txtTitle?.setText(s)
        return convertView
    }

    override fun getItem(position: Int): String {
        return spinnerValues[position]
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return spinnerValues.size
    }

    override fun isEmpty(): Boolean {
        return this.spinnerValues.isEmpty()
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the string's hash, so duplicate values share an id.
        return this.spinnerValues[position].hashCode()
            .toLong()
    }

    /**
     * Returns the index of the first equal value, or -1 when absent.
     */
    fun getItemPosByValue(value: String): Int {
        var i = 0
        for (v in spinnerValues) {
            if (v == value) return i
            i++
        }
        return -1
    }
}
