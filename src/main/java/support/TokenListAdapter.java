/*
 * Shows an array of token names as token_row rows and reuses recycled rows. The adapter keeps the
 * caller's array, so the list refreshes only when a new array is passed through setEntries.
 */
package support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldaro.token.android.R;

/**
 * One row per token name. The name view's tag holds the row position; item ids are the positions.
 */
public class TokenListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Empty until setEntries is called, so the list starts with no rows; setEntries(null) makes
     * getCount throw NullPointerException.
     */
    private String[] entries = new String[0];

    public TokenListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        return entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.token_row, parent, false);
        TextView name = row.findViewById(R.id.columnText);
        name.setText(entries[position]);
        // A recycled row gets its tag overwritten, so a click handler reading the tag sees the
        // row's current position.
        name.setTag(position);
        return row;
    }
}
