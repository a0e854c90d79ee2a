/*
 * Backs a spinner with its own copy of a list of any type, showing each item's toString() in the
 * item_spinner layout. The same view serves both the closed spinner and its dropdown.
 * setSpinnerValues swaps the whole list, and getItemPosByValue maps a value back to its position
 * so it can be preselected.
 */
package tv.ralsatix.watchdog.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import tv.ralsatix.watchdog.R

class GenericSpinnerAdapter <T>(spinnerValues: List<T>? = null): BaseAdapter() {
    private var spinnerValues = ArrayList<T>()

    init {
        // Copies the given list, so later changes to the caller's list do not reach the adapter; a
        // null list gives an empty adapter.
        this.spinnerValues.addAll(spinnerValues ?: emptyList())
    }


    fun setSpinnerValues(spinnerValues: List<T>) {
        this.spinnerValues = ArrayList()
        this.spinnerValues.addAll(spinnerValues)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        // A recycled view already carries its holder in its tag, and only a fresh inflation
        // creates one, so the cast below holds for every view this adapter made.
        val convertView: View = _convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_spinner, null).also {
            val spinnerViewHolder = SpinnerViewHolder()
            spinnerViewHolder.txtTitle = it.findViewById(R.id.txtTitle)
            it.tag = spinnerViewHolder
        }

        val item = spinnerValues[position]
        val viewHolder: SpinnerViewHolder = convertView.tag as SpinnerViewHolder

        item.also {
            viewHolder.txtTitle?.text = it.toString()
        }

        return convertView
    }

    override fun getItem(position: Int): T {
        return spinnerValues[position]
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return spinnerValues.size
    }

    override fun isEmpty(): Boolean {
        return spinnerValues.isEmpty()
    }

    override fun getItemId(position: Int): Long {
        // Equal items share an id, and a null item gets 0.
        return spinnerValues[position]?.hashCode()?.toLong() ?: 0
    }

    fun getItemPosByValue(value: T): Int {
        // Returns the first match by equals, or -1 when the value is absent.
        return spinnerValues.indexOfFirst { it == value }
    }


    class SpinnerViewHolder {
        var txtTitle: TextView? = null
    }


}
