/*
 * Reads the cached "orders" array once in onCreateView. It fills the spinner with each order's
 * product_name, keeping the same index as the array. That lets the Pay handler turn the selected
 * position back into the order object. Pay builds the order's payment address and hands it, the
 * "currentPick" pref and the order's JSON to PopupDialogs.showPaymentWebView.
 */
package org.beldefen.Features.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.Classes.PopupDialogs;
import org.beldefen.R;

/**
 * Lets the user pick one of the stored orders and opens the payment page for it.
 */
public class PaymentFragment extends Fragment {

    Spinner orderSpinner;
    /**
     * Kept as a field so the Pay click handler, created later, reads the same array the spinner
     * was filled from.
     */
    JSONArray orders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.makepayment, container, false);
        orderSpinner = (Spinner) view.findViewById(R.id.orderlist);

        try {
            // When "orders" holds no array, no adapter is set and Pay does nothing.
            orders = new JSONArray(AppSettings.prefs.getString(getActivity(), "orders"));
            // orderNames[i] always matches orders[i], which is the rule the Pay handler relies on
            // when it indexes orders with the spinner position.
            String[] orderNames = new String[orders.length()];
            for (int i = 0; i < orders.length(); i++) {
                orderNames[i] = orders.getJSONObject(i).optString("product_name");
            }
            // Both overrides set the light typeface: getView does it for the closed spinner, and
            // getDropDownView for each row of the open list.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, orderNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTypeface(AppSettings.fontLight);
                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setTypeface(AppSettings.fontLight);
                    return v;
                }
            };
            // Rows of the open list use the platform dropdown item, while the closed spinner uses
            // spinner_item.
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            orderSpinner.setAdapter(dataAdapter);
        } catch (JSONException ex) {
            Log.e("Beldefen", "Error", ex);
        }

        Button payButton = (Button) view.findViewById(R.id.pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is -1, the spinner's invalid position, when nothing is selected,
                // for example when the array is empty. The range check below then skips the
                // payment.
                int position = orderSpinner.getSelectedItemPosition();
                if (orders != null && position >= 0 && position < orders.length()) {
                    JSONObject order = orders.optJSONObject(position);
                    // orderid goes into the path as it stands. If it is missing, optString gives
                    // an empty string and the path ends with "/".
                    String url = "https://api.lakeview.example/ordermanagement/makepayment/" + order.optString("orderid");
                    PopupDialogs.showPaymentWebView(getActivity(), url, AppSettings.prefs.getString(getActivity(), "currentPick"), order.toString());
                }
            }
        });
        return view;
    }
}
