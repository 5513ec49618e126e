package com.welmenix.jyenergya.app;

import android.content.Context;

import com.hjq.base.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a list of items. The list given to {@link #setData} is kept, not copied, so a
 * caller that changes its list and notifies the adapter sees the change.
 */
public abstract class AppAdapter<T> extends BaseAdapter<BaseAdapter<?>.ViewHolder> {

    private List<T> mDataSet = new ArrayList<>();

    public AppAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    public int getCount() {
        return mDataSet.size();
    }

    public T getItem(int position) {
        return mDataSet.get(position);
    }

    public void setData(List<T> data) {
        mDataSet = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    /** Empties the list in place, the caller's list included. */
    public void clearData() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    /** No screen loads its items page by page: the whole list is always loaded at once. */
    public boolean isLastPage() {
        return true;
    }
}
