/*
 * Fills a LandsAdapter from the student lands cache, then refreshes that cache from the server.
 * onCreateView fills the shared messages list from preferences with loadMessages, then starts a
 * MessageLoadTask when online. Unlike the lands list, loadMessages parses the cached text
 * directly, so a missing or non-array cache only logs a JSONException. The task saves the reply
 * only if it parses as a JSON array and then calls loadMessages again. A tap on a details link
 * arrives in onAction and opens the details popup with 3.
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
 * Provides a list of student lands
 * @see android.support.v4.app.Fragment
 */

public class MessageListFragment extends Fragment implements LandsAdapter.ActionListener {

    /**
     * Shows the student lands endpoint, cached under the "studentlands" key and drawn by LandsAdapter.
     */
    ListView messageList;
    LandsAdapter adapter;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    List<Label> messages = new ArrayList<>();

    public MessageListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lists, container, false);

        messageList = (ListView) v.findViewById(R.id.infoSection);
        adapter = new LandsAdapter(getActivity().getBaseContext(), messages, this);

        messageList.setAdapter(adapter);

        // The cache is read first so saved rows appear before the network reply.
        loadMessages();

        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading data");

            // Started whenever the device is online, even if the cache already holds rows.
            MessageListFragment.MessageLoadTask task = new MessageListFragment.MessageLoadTask(progress);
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
                // 3 marks items from this list; the lands list passes 1 and the houses list 2.
                PopupDialogs.showLandDetails(getActivity(), item, 3);
                break;
        }
    }

    public void loadMessages() {
        messages.clear();
        try {
            // The cached text is parsed with no validity check; if it is not a JSON array, the
            // exception is logged and the list stays empty.
            JSONArray jsonArray = new JSONArray(AppSettings.prefs.getString(getActivity(), "studentlands"));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jobj = jsonArray.getJSONObject(i);

                // Each row keeps the whole object as text for the adapter and the details popup.
                messages.add(new Label(jobj.toString()));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("PropertyApp", "Error", e);
        }
    }

    public class MessageLoadTask extends AsyncTask<String, Integer, Bitmap> {

        ProgressDialog dialog;
        String response;

        public MessageLoadTask(ProgressDialog progress) {
            dialog = progress;
        }

        protected void onPreExecute() {
            // The dialog appears only when the cached string is exactly "null"; otherwise the
            // refresh runs behind the shown rows.
            if (AppSettings.prefs.getString(getActivity(), "studentlands").equals("null")) {
                dialog.show();
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            try {

                URL url = new URL("https://api.example/propertymanagement/getall_studentlands");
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
                // The reply is saved before the reload because loadMessages reads the rows back
                // from preferences.
                AppSettings.prefs.putString(getActivity(), "studentlands", response.toString());
                loadMessages();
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
