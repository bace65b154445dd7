/*
 * Adapts a list of Label entries into clickable rows, where each entry holds JSON text with name,
 * description and action keys. getView reuses recycled row views through a SettingsViewHolder
 * stored as the view tag. It fills the two text views from the parsed JSON and attaches a click
 * handler. That handler maps the action string to a numeric code for the ActionListener given at
 * construction.
 */
package org.beldefen.Features.home.settings;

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
    private List<Label> items;
    private LayoutInflater inflater;
    private ActionListener listener;

    public SettingsAdapter(Context context, List<Label> items, ActionListener listener) {
        // The caller's list is kept by reference, so later changes to it show only after
        // notifyDataSetChanged.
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
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so an entry's id shifts when entries before it are added or
        // removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Label label = (Label) getItem(position);

        SettingsViewHolder holder;

        // A null view means no recycled row is available. The holder made here is stored as the
        // tag, so later binds of this view skip the findViewById lookups.
        if (view == null) {
            holder = new SettingsViewHolder();

            view = inflater.inflate(R.layout.settings, null);

            holder.container = (LinearLayout) view.findViewById(R.id.container);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.sublabel = (TextView) view.findViewById(R.id.sublabel);

            view.setTag(holder);
        } else {
            holder = (SettingsViewHolder) view.getTag();
        }

        try {
            // The JSON is parsed again on every bind. If it fails or a key is missing, the row
            // keeps the text and click handler left by its previous entry.
            final JSONObject json = new JSONObject(label.getText());
            holder.label.setText(json.getString("name"));
            holder.sublabel.setText(json.getString("description"));

            // Action codes: 1 profile, 2 web page with the given URL, 6 report
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // An action string matching none of these branches produces no callback.
                        if (json.getString("action").equals("profile")) {
                            listener.onAction(1, "");
                        } else if (json.getString("action").equals("report")) {
                            listener.onAction(6, "");
                        } else if (json.getString("action").equals("terms")) {
                            listener.onAction(2, "http://estate-portal.example/admin/terms.html");
                        } else if (json.getString("action").equals("policy")) {
                            listener.onAction(2, "http://estate-portal.example/admin/policy.html");
                        }
                    } catch (JSONException e) {
                        Log.e("EstateApp", "Error", e);
                    }
                }
            });
        } catch (JSONException ex) {
            Log.e("EstateApp", "Error", ex);
        }

        return view;
    }

    public static class SettingsViewHolder {
        public TextView label;
        public TextView sublabel;
        public LinearLayout container;
    }

    public interface ActionListener {
        void onAction(int action, String message);
    }
}
