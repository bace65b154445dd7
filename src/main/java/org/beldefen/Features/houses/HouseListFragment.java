/*
 * Shows the houses cached in preferences under "houses" and refreshes that cache from the server.
 * onCreateView binds the ListView to a HouseAdapter that holds the same houses list, fills it from
 * the cache with loadHouses, then starts a HouseLoadTask when online. loadHouses also starts a
 * task itself when the cached text is not valid JSON. The task saves the reply only if it parses
 * as a JSON array, then calls loadHouses again to rebuild the rows from the new cache. A tap on a
 * row's details link comes back through onItemAction and opens the details popup.
 */
package org.beldefen.Features.houses;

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
import org.beldefen.Features.houses.adapter.HouseAdapter;
import org.beldefen.R;

/**
 * provides a fragment with houses list
 * @see android.support.v4.app.Fragment
 */
public class HouseListFragment extends Fragment implements HouseAdapter.OnDetailsClickListener {

    ListView houseList;
    HouseAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place and
     * then announced with notifyDataSetChanged.
     */
    List<Label> houses = new ArrayList<>();

    public HouseListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lists, container, false);

        houseList = (ListView) v.findViewById(R.id.infoSection);
        adapter = new HouseAdapter(getActivity().getBaseContext(), houses, this);

        houseList.setAdapter(adapter);

        // Runs before the network request, so cached rows appear at once and are replaced when the
        // reply arrives.
        loadHouses();

        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading data");

            HouseLoadTask task = new HouseLoadTask(progress);
            task.execute();
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onItemAction(int action, String item) {
        switch (action) {
            // 3 is sent by the adapter's details link
            case 3:
                // The last argument tells the popup which list the item came from: the lands list
                // passes 1, this one 2, the student lands list 3.
                PopupDialogs.showLandDetails(getActivity(), item, 2);
                break;
        }
    }

    public void loadHouses() {
        houses.clear();

        try {

            // With no valid cached JSON no rows are built; a fetch is started instead, and its
            // onLoaded calls this method again.
            if (!AppSettings.messageUtils.isValidJson(AppSettings.prefs.getString(getActivity(), "houses"))) {
                if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
                    ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.setMessage("Loading data");

                    HouseLoadTask task = new HouseLoadTask(progress);
                    task.execute();
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Each element must be a JSON object; otherwise getJSONObject throws, the error is
                // logged and the adapter is not notified.
                JSONArray jsonArray = new JSONArray(AppSettings.prefs.getString(getActivity(), "houses"));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jobj = jsonArray.getJSONObject(i);

                    // Each row keeps its whole object as text, which the adapter parses again
                    // whenever it draws the row.
                    houses.add(new Label(jobj.toString()));
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.e("PropertyApp", "Error", e);
            Log.v("PropertyApp", e.getMessage());
        }
    }

    public class HouseLoadTask extends AsyncTask<String, Integer, Bitmap> {

        ProgressDialog dialog;
        String response;

        public HouseLoadTask(ProgressDialog progress) {
            dialog = progress;
        }

        protected void onPreExecute() {
            // The dialog appears only when the cached string is exactly "null"; otherwise the
            // refresh runs quietly behind the rows already shown.
            if (AppSettings.prefs.getString(getActivity(), "houses").equals("null")) {
                dialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            try {

                URL url = new URL("https://api.example/propertymanagement/getall_houses");
                response = AppSettings.webService.getRequest(url);

            } catch (Exception e) {
                // Do nothing
            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            onLoaded(result);
        }

        protected void onLoaded(Bitmap result) {
            try {
                // Throws unless the reply is a JSON list, so a failed request's "false" or an error
                // reply keeps the cache and nothing is reloaded.
                new JSONArray(response.toString());
                // The reply is saved before the reload because loadHouses reads the rows back from
                // preferences, not from this field.
                AppSettings.prefs.putString(getActivity(), "houses", response.toString());
                loadHouses();
            } catch (Exception e) {
                // This also covers a request that threw, where response is null and toString
                // raises a NullPointerException.
                Log.e("PropertyApp", "Error", e);
            }
            // Reached on every path, whether or not the dialog was shown.
            dialog.dismiss();
        }
    }
}
