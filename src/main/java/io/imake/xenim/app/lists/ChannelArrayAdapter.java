/*
 * Shows each channel as a multiple-choice row whose check mark mirrors the channel's active flag.
 */
package io.imake.xenim.app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import io.imake.xenim.app.models.Channel;

import java.util.List;

public class ChannelArrayAdapter extends ArrayAdapter<Channel> {
    private static final String TAG = "xenim_ChannelArrayAdapter";
    private final Context context;
    private final List<Channel> data;


    public ChannelArrayAdapter(Context context, List<Channel> data) {
        super(context, android.R.layout.simple_list_item_multiple_choice, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent,
                false);


        // The check mark is set through the parent ListView's checked-item state, not on the row
        // itself, so parent must be a ListView; each redraw resets that row's state from isActive.
        CheckedTextView checkedTextView = (CheckedTextView) rowView.findViewById(android.R.id.text1);
        checkedTextView.setText(data.get(index).toString());

        ((ListView) parent).setItemChecked(index, data.get(index).isActive());

        return rowView;
    }


}
