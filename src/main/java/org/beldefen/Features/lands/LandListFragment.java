/*
 * Shows the lands cached in preferences under "lands" through a LandsAdapter and refreshes that
 * cache from the server. onCreateView binds the adapter to the shared lands list, fills it from
 * the cache with loadLands, then starts a LandLoadTask when online. loadLands never starts a
 * request itself: a missing or invalid cache simply gives an empty list. The task saves the reply
 * only if it parses as a JSON array, then calls loadLands again to rebuild the rows. A tap on a
 * details link arrives in onAction and opens the details popup with 1.
 */
package org.beldefen.Features.lands;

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
import org.beldefen.Features.lands.adapter.LandsAdapter;
import org.beldefen.R;

/**
 * Provides a list of lands
 * @see android.support.v4.app.Fragment
 */

public class LandListFragment extends Fragment implements LandsAdapter.ActionListener {

    ListView landList;
    LandsAdapter adapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    List<Label> lands = new ArrayList<>();

    public LandListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lists, container, false);

        landList = (ListView) v.findViewById(R.id.infoSection);
        adapter = new LandsAdapter(getActivity().getBaseContext(), lands, this);

        landList.setAdapter(adapter);

        // The cache is read first so saved rows appear before the network reply.
        loadLands();

        // A refresh is started whenever the device is online, even if a valid cache is already
        // shown.
        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading data");

            LandLoadTask task = new LandLoadTask(progress);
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
    public void onAction(int action, String item) {
        switch (action) {
            // 3 is sent by the adapter's details link
            case 3:
                PopupDialogs.showLandDetails(getActivity(), item, 1);
                break;
        }
    }

    public void loadLands() {
        lands.clear();
        try {
            // Starts as an empty array so an invalid cache still passes through the loop and
            // notifies the adapter, leaving zero rows.
            JSONArray jsonArray = new JSONArray();

            if (AppSettings.messageUtils.isValidJson(AppSettings.prefs.getString(getActivity(), "lands"))) {
                jsonArray = new JSONArray(AppSettings.prefs.getString(getActivity(), "lands"));
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);

                // Each row keeps the whole object as text for the adapter and for the details
                // popup.
                lands.add(new Label(jobj.toString()));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("PropertyApp", "Error", e);
        }
    }

    public class LandLoadTask extends AsyncTask<String, Integer, Bitmap> {

        ProgressDialog dialog;
        String response;

        public LandLoadTask(ProgressDialog progress) {
            dialog = progress;
        }

        protected void onPreExecute() {
            // The dialog appears only when the cached string is exactly "null"; otherwise the
            // refresh runs behind the shown rows.
            if (AppSettings.prefs.getString(getActivity(), "lands").equals("null")) {
                dialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            try {

                URL url = new URL("https://api.example/propertymanagement/getall_lands");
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
                // The reply is saved before the reload because loadLands reads the rows back from
                // preferences.
                AppSettings.prefs.putString(getActivity(), "lands", response.toString());
                loadLands();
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
