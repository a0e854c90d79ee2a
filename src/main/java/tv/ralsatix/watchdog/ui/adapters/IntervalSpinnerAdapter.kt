/*
 * Backs a spinner of interval choices and always keeps one extra entry, with an empty title and a
 * zero interval, at position 0 ahead of the supplied values. Each row shows the entry's
 * displayTitle in the item_spinner layout. getItemPosByInterval maps a stored interval in
 * milliseconds back to a row so it can be preselected.
 */
package tv.ralsatix.watchdog.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import tv.ralsatix.watchdog.R
import tv.ralsatix.watchdog.entities.IntervalSpinnerValue

class IntervalSpinnerAdapter(spinnerValues: List<IntervalSpinnerValue>? = null): BaseAdapter() {
    private var spinnerValues = ArrayList<IntervalSpinnerValue>()

    init {
        this.spinnerValues.addAll(spinnerValues ?: emptyList())
        // Because this entry is inserted first, a supplied value at list index i sits at adapter
        // position i + 1; with two supplied values, getCount returns 3.
        this.spinnerValues.add(0, IntervalSpinnerValue("", 0))
    }


    fun setSpinnerValues(spinnerValues: List<IntervalSpinnerValue>) {
        this.spinnerValues = ArrayList()
        this.spinnerValues.addAll(spinnerValues)
        // Repeats the constructor's insert; without it, a replaced list would lose the leading
        // entry and every position would shift down by one.
        this.spinnerValues.add(0, IntervalSpinnerValue("", 0))
        notifyDataSetChanged()
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        val convertView: View = _convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_spinner, null).also {
            val spinnerViewHolder = SpinnerViewHolder()
            spinnerViewHolder.txtTitle = it.findViewById(R.id.txtTitle)
            it.tag = spinnerViewHolder
        }

        val item = spinnerValues[position]
        val viewHolder: SpinnerViewHolder = convertView.tag as SpinnerViewHolder

        item.also {
            viewHolder.txtTitle?.text = it.displayTitle
        }

        return convertView
    }

    override fun getItem(position: Int): IntervalSpinnerValue {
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
        // Entries with the same title get the same id.
        return spinnerValues[position].displayTitle.hashCode().toLong()
    }

    /**
     * Returns -1 when no entry matches. A millis of 0 always gives position 0, because the leading
     * entry comes first.
     */
    fun getItemPosByInterval(millis: Long): Int {
        return spinnerValues.indexOfFirst {
            it.intervalMilliSeconds == millis
        }
    }


    class SpinnerViewHolder {
        var txtTitle: TextView? = null
    }


}
