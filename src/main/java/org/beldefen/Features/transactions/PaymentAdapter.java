/*
 * Turns a list of Label entries holding payment JSON into rows that show a date and a
 * currency-plus-amount line. getView recycles row views through a PaymentViewHolder kept in the
 * view tag and parses each entry's JSON on every bind. The caller's list is read directly, so
 * changes show only after notifyDataSetChanged.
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

public class PaymentAdapter extends BaseAdapter {
    private Context context;
    private List<Label> items;
    private LayoutInflater inflater;

    public PaymentAdapter(Context context, List<Label> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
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
        // Ids are positions, so they shift when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Label label = (Label) getItem(position);

        PaymentViewHolder holder;

        if (view == null) {
            holder = new PaymentViewHolder();

            // This uses the same trans row layout as TransactionAdapter, with its label and
            // sublabel views carrying the date and the amount.
            view = inflater.inflate(R.layout.trans, null);

            holder.container = (LinearLayout) view.findViewById(R.id.container);
            holder.dateLabel = (TextView) view.findViewById(R.id.label);
            holder.amountLabel = (TextView) view.findViewById(R.id.sublabel);

            view.setTag(holder);
        } else {
            holder = (PaymentViewHolder) view.getTag();
        }

        try {
            final JSONObject json = new JSONObject(label.getText());
            // payment_date is required. If it is missing, getString throws, the error is logged
            // and the amount line is left as is, so a recycled row keeps the previous entry's
            // amount.
            holder.dateLabel.setText(json.getString("payment_date"));
            // Missing keys become empty strings. For example, currency USD with no amount shows as
            // "USD " with a trailing space.
            holder.amountLabel.setText(json.optString("currency") + " " + json.optString("amount"));
        } catch (JSONException ex) {
            Log.e("EstateApp", "Error", ex);
        }

        return view;
    }

    public static class PaymentViewHolder {
        public TextView dateLabel;
        public TextView amountLabel;
        public LinearLayout container;
    }
}
