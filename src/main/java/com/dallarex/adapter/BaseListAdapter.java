/*
 * Generic list adapter backed by a public ArrayList. It gives subclasses an inflater and resources
 * and leaves getView to them.
 */
package com.dallarex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    public Resources resources;
    public List<T> items = new ArrayList<>();
    LayoutInflater inflater;

    BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
    }

    public void clear() {
        items.clear();
        // Notifies the list so it redraws empty at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes whenever the list is reordered.
        return i;
    }
}
