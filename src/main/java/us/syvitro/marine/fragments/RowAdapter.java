/*
 * Binds a list of Row values to library_row views for a ListView. Rows and colours come from
 * outside through setRows and setColors, and each asks the list to redraw. getView applies the
 * current colours at bind time, so a colour change reaches every row on the next draw.
 */
package us.syvitro.marine.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.liquidpro.R;

/** Rows of icon (in one of two tints), title and optional subtitle (layout library_row). */
final class RowAdapter extends BaseAdapter {

    static final class Row {
        final int icon;
        final String title;
        final String subtitle;
        /**
         * True picks secondIconColor for the icon tint, and false picks iconColor.
         */
        final boolean secondColor;

        Row(int icon, String title, String subtitle, boolean secondColor) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.secondColor = secondColor;
        }
    }

    private final LayoutInflater inflater;
    private List<Row> rows = new ArrayList<>();
    private int textColor;
    private int iconColor;
    private int secondIconColor;

    RowAdapter(Context context, int textColor, int iconColor, int secondIconColor) {
        this.inflater = LayoutInflater.from(context);
        this.textColor = textColor;
        this.iconColor = iconColor;
        this.secondIconColor = secondIconColor;
    }

    void setRows(List<Row> rows) {
        // Keeps the caller's list itself, so later changes to that list show only after another
        // notify.
        this.rows = rows;
        notifyDataSetChanged();
    }

    void setColors(int textColor, int iconColor, int secondIconColor) {
        this.textColor = textColor;
        this.iconColor = iconColor;
        this.secondIconColor = secondIconColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Row getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a row across setRows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, so every field below is reset on each bind.
        // Otherwise a row could keep the previous row's subtitle or tint.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.library_row, parent, false);
        Row row = rows.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
        icon.setImageResource(row.icon);
        // SRC_IN keeps the icon's shape from its alpha and fills that shape with the tint colour.
        icon.setColorFilter(row.secondColor ? secondIconColor : iconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) view.findViewById(R.id.row_title);
        title.setText(row.title);
        title.setTextColor(textColor);
        TextView subtitle = (TextView) view.findViewById(R.id.row_subtitle);
        subtitle.setText(row.subtitle);
        subtitle.setTextColor(textColor);
        // A null or empty subtitle hides the line completely, so no blank gap follows the title.
        subtitle.setVisibility(TextUtils.isEmpty(row.subtitle) ? View.GONE : View.VISIBLE);
        return view;
    }
}
