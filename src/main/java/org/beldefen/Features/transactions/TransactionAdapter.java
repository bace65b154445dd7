/*
 * Turns a list of Label entries holding transaction JSON into rows that show the transaction date
 * and a description. getView recycles row views through a TransactionViewHolder stored as the view
 * tag and parses each entry's JSON on every bind. The listener given at construction is stored
 * alongside the caller's list, which is read directly.
 */
package org.beldefen.Features.transactions;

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

public class TransactionAdapter extends BaseAdapter {
    private Context context;
    private List<Label> items;
    private LayoutInflater inflater;
    private TransactionListener listener;

    public TransactionAdapter(Context context, List<Label> items, TransactionListener listener) {
        // The list is kept by reference, so the caller must call notifyDataSetChanged after
        // changing it.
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

        TransactionViewHolder holder;

        // A null view means no recycled row exists. The holder made here is saved as the tag so
        // later binds reuse its view lookups.
        if (view == null) {
            holder = new TransactionViewHolder();

            view = inflater.inflate(R.layout.trans, null);

            holder.container = (LinearLayout) view.findViewById(R.id.container);
            holder.dateLabel = (TextView) view.findViewById(R.id.label);
            holder.descriptionLabel = (TextView) view.findViewById(R.id.sublabel);

            view.setTag(holder);
        } else {
            holder = (TransactionViewHolder) view.getTag();
        }

        try {
            final JSONObject json = new JSONObject(label.getText());
            // Both keys are required. A missing transaction_date throws before the description is
            // set, so a recycled row keeps the earlier entry's description.
            holder.dateLabel.setText(json.getString("transaction_date"));
            // A missing description leaves the new date beside the previous entry's description on
            // a recycled row.
            holder.descriptionLabel.setText(json.getString("description"));

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        } catch (JSONException ex) {
            Log.e("EstateApp", "Error", ex);
        }

        return view;
    }

    public interface TransactionListener {

    }

    public static class TransactionViewHolder {
        public TextView dateLabel;
        public TextView descriptionLabel;
        public LinearLayout container;
    }
}
