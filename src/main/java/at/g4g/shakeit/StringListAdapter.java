/*
 * Backs a list widget with its own copy of a string list: the constructor copies each entry into
 * items, and getCount, getItem and itemAt read that copy rather than the list given to the
 * superclass. The filter from getFilter does not narrow anything: for any non-null constraint it
 * reports the whole copy, then notifies observers.
 */
package at.g4g.shakeit;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class StringListAdapter extends ArrayAdapter implements Filterable {


    ArrayList<String> items = new ArrayList<String> ();

    public Object getItem (int index){

        return itemAt(index);
    }

    public StringListAdapter(Context context, int resId, ArrayList<String> items) {
        super(context, resId, items);

        // Entries are copied one by one, so later changes to the caller's list do not show through
        // getCount or itemAt.
        for (int i = 0; i < items.size(); i++) {
            this.items.add (items.get(i));
        }
    }

    public int getCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    public String itemAt (int index){
        return items.get(index);
    }

    public Filter getFilter() {
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // The constraint text is not compared with any entry; a non-null constraint
                    // yields the full copy.
                    filterResults.values = StringListAdapter.this.items;
                    filterResults.count = StringListAdapter.this.items.size();
                }
                return filterResults;}
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    // Reached when the constraint was null, because FilterResults then keeps count
                    // 0, or when the copy is empty.
                    notifyDataSetInvalidated();
                }
            }};
        return myFilter;
    }

}
