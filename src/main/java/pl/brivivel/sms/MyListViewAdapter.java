/*
 * Adapts an array of RowBean items to list rows built from the given layout, showing each item's
 * icon resource and number text. getView reuses the recycled row the list passes in, or inflates a
 * new one, and needs views with ids ikona and numer in that layout.
 */
package pl.brivivel.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MyListViewAdapter extends ArrayAdapter<RowBean> {

    private int layoutResourceId;

    public MyListViewAdapter(Context context, int layoutResourceId, RowBean[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);

        RowBean wiersz = getItem(position);
        ((ImageView) row.findViewById(R.id.ikona)).setImageResource(wiersz.icon);
        ((TextView) row.findViewById(R.id.numer)).setText(wiersz.numer);
        return row;
    }
}
