/*
 * Builds a list screen whose rows come from the JSON array cached in prefs. Each element's JSON
 * text is wrapped in a Label, and TransactionAdapter renders it. onCreateView first shows the
 * cache through loadTransactions. When a network is up, it starts TransactionsLoadTask. The task
 * fetches the user's list, overwrites the cache only if the reply parses as an array, and calls
 * loadTransactions again. The cache and the shared transactions list are therefore the only state
 * that passes between the first draw and the refresh.
 */
package org.beldefen.Features;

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
import org.beldefen.Features.transactions.TransactionAdapter;
import org.beldefen.R;

/**
 * Shows the payments and refund requests cached under "transaction" at once, then refreshes them
 * from the server when a network is available.
 */
public class TransactionsFragment extends Fragment implements TransactionAdapter.TransactionListener {

    ListView listView;
    TransactionAdapter adapter;
    /**
     * Handed to the adapter by reference. loadTransactions refills this same list and notifies the
     * adapter, so it must never be replaced by a new list.
     */
    List<Label> transactions = new ArrayList<Label>();

    public TransactionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lists, container, false);
        listView = (ListView) rootView.findViewById(R.id.infoSection);
        adapter = new TransactionAdapter(getActivity().getBaseContext(), transactions, this);
        listView.setAdapter(adapter);

        // Runs before the task starts, so cached rows appear at once even when offline.
        loadTransactions();

        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading your transactions");
            new TransactionsLoadTask(dialog).execute();
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    public void loadTransactions() {
        // Cleared before parsing. If the cache is not an array, such as the unset value "null",
        // the parse throws and the screen stays empty rather than showing stale rows.
        transactions.clear();
        try {
            JSONArray list = new JSONArray(AppSettings.prefs.getString(getActivity(), "transaction"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                transactions.add(new Label(obj.toString()));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("LandApp", "Error", e);
        }
    }

    /**
     * The Bitmap result type is unused: doInBackground always returns null, and the real reply
     * travels in the result field.
     */
    public class TransactionsLoadTask extends AsyncTask<String, Void, Bitmap> {

        String result;
        ProgressDialog dialog;

        public TransactionsLoadTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        protected void onPreExecute() {
            // The dialog is shown only when nothing is cached. With a cache, the refresh happens
            // behind the cached list.
            if (AppSettings.prefs.getString(getActivity(), "transaction").equals("null")) {
                dialog.show();
            }
        }

        protected Bitmap doInBackground(String... urls) {
            try {
                JSONObject user = new JSONObject(AppSettings.prefs.getString(getActivity(), "user"));
                String url = "https://api.example/ordermanagement/gettransactions/" + user.optString("username");
                // Any exception here is swallowed and leaves result null. onPostExecute then fails
                // on result.toString(), its catch logs it, and the cache is unchanged.
                result = AppSettings.webService.getRequest(new URL(url));
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(Bitmap bitmap) {
            try {
                // Throws unless the reply is a JSON list, so a failed request's "false" or an error
                // reply keeps the cache and nothing is reloaded.
                new JSONArray(this.result.toString());
                // Writes the raw reply text, so the next loadTransactions parses exactly what the
                // server returned.
                AppSettings.prefs.putString(getActivity(), "transaction", this.result.toString());
                loadTransactions();
            } catch (Exception e) {
                Log.e("LandApp", "Error", e);
            }
            // Called on every path, including when the dialog was never shown because a cache
            // existed.
            dialog.dismiss();
        }
    }
}
