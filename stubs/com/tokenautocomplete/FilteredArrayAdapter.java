// Stand-in for FilteredArrayAdapter of the TokenAutoComplete library (com.tokenautocomplete),
// whose modified copy used here no registry serves. An ArrayAdapter whose filter keeps the
// objects for which keepObject(obj, mask) is true.
package com.tokenautocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {
    private final List<T> mOriginalObjects;
    private Filter mFilter;

    public FilteredArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, new ArrayList<T>(Arrays.asList(objects)));
        mOriginalObjects = new ArrayList<T>(Arrays.asList(objects));
    }

    /** Whether obj matches the typed text mask. */
    protected abstract boolean keepObject(T obj, String mask);

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> kept = new ArrayList<T>();
                    for (T obj : mOriginalObjects) {
                        if (constraint == null || constraint.length() == 0
                                || keepObject(obj, constraint.toString())) {
                            kept.add(obj);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = kept;
                    results.count = kept.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<T>) results.values);
                    // This notifies a change even when no object matched, whereas the
                    // TokenAutoComplete adapter calls notifyDataSetInvalidated when the filter
                    // keeps nothing.
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
