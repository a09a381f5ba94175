/*
 * List adapter that shows each pair's second value, through toString, as a single title text. The
 * closed spinner view and its dropdown rows use different layouts, and both go through createView,
 * which reuses a recycled row when one is given.
 */
package com.velsatro.widget;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.util.List;

public class PairListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public Context context;
    public List<? extends Pair<?, ?>> items;

    /**
     * Inflates only when there is no recycled view; the layout must contain a TextView with the
     * title id, and each pair's second value must be non-null.
     */
    public View createView(int position, int layout, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
        }
        Pair<?, ?> info = getItem(position);

        TextView titleView = (TextView) convertView.findViewById(IdRes2.title);
        titleView.setText(info.second.toString());

        return convertView;
    }

    /**
     * Keeps the caller's list itself, so later edits to it show after notifyDataSetChanged.
     */
    public PairListAdapter(Context context, @NonNull List<? extends Pair<?, ?>> infos) {
        items = infos;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Pair<?, ?> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids change when items move.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, LayoutRes2.spinner_dropdown_item, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, LayoutRes2.spinner_item, convertView, parent);
    }
}
