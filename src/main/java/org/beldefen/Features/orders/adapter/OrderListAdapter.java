/*
 * Adapts a caller-owned List of Label to rows of the orders layout. The caller changes the list
 * and notifies the adapter; this class never copies it. getView recycles rows through an
 * OrderViewHolder kept in the row's tag. On every bind it parses the Label text as JSON, fills the
 * texts and rebinds both click listeners. This means a reused row always reports the order it now
 * shows. Clicks go to OrderActionListener with the order id and a description string.
 */
package org.beldefen.Features.orders.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.Label;
import org.beldefen.R;

/**
 * Binds each Label, whose text is a JSON order record, to one row. The row's Payments link reports
 * action 3 and its Refund link action 4, each with the order id and a text for the dialog.
 */
public class OrderListAdapter extends BaseAdapter {

    private List<Label> items;
    private Context context;
    private LayoutInflater inflater;
    private OrderActionListener listener;

    public OrderListAdapter(Context context, List<Label> items, OrderActionListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public interface OrderActionListener {
        void onOrderAction(int type, String orderId, String details);
    }

    @Override
    public int getCount() {
        // Reads the shared list's size on each call, so a change to the list shows up after the
        // caller calls notifyDataSetChanged.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Label item = (Label) getItem(position);
        final OrderViewHolder viewHolder;
        // The child views are looked up only for a new row. A recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            viewHolder = new OrderViewHolder();
            convertView = inflater.inflate(R.layout.orders, null);
            viewHolder.label = (TextView) convertView.findViewById(R.id.label);
            viewHolder.subLabel = (TextView) convertView.findViewById(R.id.sublabel);
            viewHolder.payments = (TextView) convertView.findViewById(R.id.payments);
            viewHolder.refund = (TextView) convertView.findViewById(R.id.refund);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (OrderViewHolder) convertView.getTag();
        }

        try {
            // If this parse fails, a recycled row keeps the texts and listeners of the order it
            // showed before, because those are only overwritten after the parse.
            final JSONObject obj = new JSONObject(item.getText());
            viewHolder.label.setText(obj.optString("product_name"));
            viewHolder.subLabel.setText("Quantity: " + obj.optString("quantity")
                    + "\nPayment plan: " + obj.optString("payment_plan")
                    + "\nStatus: " + obj.optString("status"));

            // Listeners are replaced on every bind. Binding them only for new rows would leave a
            // recycled row reporting its previous order.
            viewHolder.payments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOrderAction(3, obj.optString("orderid"), obj.optString("product_name"));
                }
            });
            viewHolder.refund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For orderid "17", product_name "Tractor" and status "paid", the details are
                    // "Order 17: Tractor (paid)".
                    listener.onOrderAction(4, obj.optString("orderid"), "Order " + obj.optString("orderid")
                            + ": " + obj.optString("product_name") + " (" + obj.optString("status") + ")");
                }
            });
        } catch (JSONException e) {
            Log.e("LandApp", "Error", e);
        }
        return convertView;
    }

    /**
     * Caches the four child views of one row, so findViewById runs once per inflated row.
     */
    public static class OrderViewHolder {
        public TextView label;
        public TextView subLabel;
        public TextView payments;
        public TextView refund;
    }
}
