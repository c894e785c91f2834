/*
 * Binds each Stream of a category-ordered list to a row, recycling rows. A row shows its category
 * heading only when the stream before it has a different category, so the list reads as headed
 * groups.
 */
package io.imake.xenim.app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.imake.xenim.R;
import io.imake.xenim.app.models.Stream;

import java.util.List;

/**
 * One row a stream: title, author name, date and cover. The first row of each category carries
 * the category's heading.
 */
public class StreamArrayAdapter extends ArrayAdapter<Stream> {

    private final List<Stream> data;

    public StreamArrayAdapter(Context context, List<Stream> data) {
        super(context, R.layout.list_item_stream, data);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_stream, parent, false);
        }
        Stream stream = data.get(position);

        TextView header = (TextView) row.findViewById(R.id.header);
        // Compares with the previous item only, so each category's streams must be contiguous.
        // Categories live, live, upcoming give headings at positions 0 and 2.
        boolean first = position == 0 || !data.get(position - 1).getCategory().equals(stream.getCategory());
        // Visibility is set every time, since a recycled row may carry a visible header from
        // another position.
        header.setVisibility(first ? View.VISIBLE : View.GONE);
        header.setText(heading(stream.getCategory()));

        ((TextView) row.findViewById(R.id.title)).setText(stream.getTitle());
        ((TextView) row.findViewById(R.id.text)).setText(stream.getName());
        ((TextView) row.findViewById(R.id.datetime)).setText(stream.getDate());
        ImageLoader.getInstance().displayImage(stream.getCover(), (ImageView) row.findViewById(R.id.thumbnail));
        return row;
    }

    /**
     * "live" and "upcoming" map to their own headings; any other category, null included, gets the
     * recent heading.
     */
    private int heading(String category) {
        if ("live".equals(category)) {
            return R.string.category_live;
        }
        return "upcoming".equals(category) ? R.string.category_upcoming : R.string.category_recent;
    }
}
