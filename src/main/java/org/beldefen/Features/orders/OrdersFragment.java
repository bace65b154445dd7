/*
 * Shows the user's orders from a JSON list cached in preferences under "orders" and refreshes that
 * cache from the server. onCreateView shows the cache through an OrderListAdapter that shares the
 * orders list, then starts OrdersLoadTask when a network is available. The task saves the reply
 * only if it parses as a JSON array and reloads the list. Row actions come back through
 * onOrderAction, which opens a refund or payments dialog.
 */
package org.beldefen.Features.orders;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.Classes.Label;
import org.beldefen.Classes.PopupDialogs;
import org.beldefen.Features.orders.adapter.OrderListAdapter;
import org.beldefen.R;

public class OrdersFragment extends Fragment implements OrderListAdapter.OrderActionListener {

    ListView listView;
    OrderListAdapter adapter;
    /**
     * Shared by reference with the adapter; loadOrders clears and refills it in place so the
     * adapter sees each change.
     */
    List<Label> orders = new ArrayList<Label>();

    public OrdersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.myorders, container, false);
        listView = (ListView)rootView.findViewById(R.id.infoSection);
        // The adapter gets the activity's base context, and this fragment as its action listener.
        adapter = new OrderListAdapter(getActivity().getBaseContext(), orders, this);
        listView.setAdapter(adapter);

        // Cached orders appear at once; the refresh below replaces them only if it succeeds.
        loadOrders();

        if(AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading your orders");
            new OrdersLoadTask(dialog).execute();
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }


    @Override
    public void onOrderAction(int type, String orderId, String details) {
        // Type 4 opens the refund dialog; every other type opens the payments list. Both get the
        // order id and the text they show.
        if(type == 4) {
            PopupDialogs.showRefundDialog(getActivity(), orderId, details);
        } else {
            PopupDialogs.showPaymentsList(getActivity(), orderId, details);
        }
    }

    public void loadOrders(){
        orders.clear();
        try {
            JSONArray ords = new JSONArray(AppSettings.prefs.getString(getActivity(), "orders"));
            for (int i=0; i<ords.length(); i++) {
                JSONObject obj = ords.getJSONObject(i);
                // Each order is kept as its own JSON object text for the adapter to parse.
                orders.add(new Label(obj.toString()));
            }
            // Reached only when the whole cached value parses as an array; any other value throws
            // before this.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("LandApp","Error",e);
        }
    }

    public class OrdersLoadTask extends AsyncTask<String, Void, Bitmap> {

        String result;
        ProgressDialog dialog;

        public OrdersLoadTask(ProgressDialog dialog){
            this.dialog = dialog;
        }

        protected void onPreExecute() {
            // Blocks with the dialog only when the stored value is the text "null"; with cached
            // orders the refresh runs without it.
            if(AppSettings.prefs.getString(getActivity(), "orders").equals("null")) {
                dialog.show();
            }
        }

        // The response is kept in the result field; no bitmap is produced
        protected Bitmap doInBackground(String... urls) {
            try {
                JSONObject user = new JSONObject(AppSettings.prefs.getString(getActivity(),"user"));
                // The username from the stored user JSON ends the request path; optString yields
                // an empty string when it is missing.
                String orderUrl = "https://api.example/ordermanagement/getorders/"+user.optString("username");
                // Exceptions are swallowed, leaving result null so onPostExecute keeps the cache.
                result = AppSettings.webService.getRequest(new URL(orderUrl));
            } catch (Exception e) {
            }
            return null;
        }



        protected void onPostExecute(Bitmap result) {
            try {
                // A null result throws here and is logged, and the old cache is kept.
                // Throws unless the reply is a JSON list, so a failed request's "false" or an error
                // reply keeps the cache and nothing is reloaded.
                new JSONArray(this.result.toString());
                AppSettings.prefs.putString(getActivity(), "orders", this.result.toString());
                loadOrders();
            } catch (Exception e) {
                Log.e("LandApp", "Error", e);
            }
            // Dismissed on both paths, even if onPreExecute never showed it.
            dialog.dismiss();
        }
    }
}
