/*
 * Binds settings rows to a list view, where each Label holds a JSON string with a name and a
 * description. getView reuses recycled row views through a ViewHolder kept in the view's tag and
 * parses the row's JSON on every bind. It also hooks a click on the row container that reports the
 * row's position to the listener with empty data.
 */
package org.beldefen.Features.settings.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.Label;
import org.beldefen.R;

public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Label> items;
    private OnSettingSelectedListener listener;

    /**
     * The list is kept by reference, so the owner adds items and calls notifyDataSetChanged to
     * show them.
     */
    public SettingsAdapter(Context context, List<Label> items, OnSettingSelectedListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Label rowItem = (Label) getItem(position);

        // Only a freshly inflated row looks up its children; recycled rows get them back from the
        // tag, which saves those lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.settings, null);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);
            holder.nameLabel = (TextView) convertView.findViewById(R.id.label);
            holder.descriptionLabel = (TextView) convertView.findViewById(R.id.sublabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject jdat = new JSONObject(rowItem.getText());
            holder.nameLabel.setText(jdat.getString("name"));
            holder.descriptionLabel.setText(jdat.getString("description"));

            // The listener is replaced on every bind, so a recycled row reports its current
            // position and not the one it was first built for.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, "");
                }
            });
        } catch (JSONException e) {
            // If parsing fails or either key is missing, the row is returned with whatever text
            // and click handler it already had.
            Log.e("Lakemont", "Error", e);
        }

        return convertView;
    }

    public interface OnSettingSelectedListener {
        void onItemClick(int position, String data);
    }

    public static class ViewHolder {
        public LinearLayout container;
        public TextView nameLabel;
        public TextView descriptionLabel;
    }
}
