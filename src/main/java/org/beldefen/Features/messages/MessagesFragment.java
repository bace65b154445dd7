/*
 * Shows the user's messages from a JSON list cached in preferences under "message", then refreshes
 * that cache from the server. onCreateView binds the messages list to a MessagesAdapter, fills it
 * from the cache, and starts MessagesLoadTask when a network is available. The task fetches the
 * list for the stored user's username, saves it only if it parses as a JSON array, and calls
 * loadMessages again to redraw.
 */
package org.beldefen.Features.messages;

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
import org.beldefen.Features.messages.adapter.MessagesAdapter;
import org.beldefen.R;

public class MessagesFragment extends Fragment implements MessagesAdapter.MessageListener {

    ListView listView;
    MessagesAdapter adapter;
    /**
     * The adapter is given this same list object, so loadMessages must change it in place rather
     * than replace it.
     */
    List<Label> messages = new ArrayList<Label>();

    public MessagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lists, container, false);
        listView = (ListView)rootView.findViewById(R.id.infoSection);
        adapter = new MessagesAdapter(getActivity().getBaseContext(), messages, this);
        listView.setAdapter(adapter);

        // The cached list is shown before the network call, so the screen has content offline or
        // while the request runs.
        loadMessages();

        if(AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading your messages");
            new MessagesLoadTask(dialog).execute();
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void loadMessages(){
        messages.clear();
        try {
            // Each array element is stored as its own JSON object text, which MessagesAdapter
            // parses again for each row.
            JSONArray msgs = new JSONArray(AppSettings.prefs.getString(getActivity(), "message"));
            for (int i=0; i<msgs.length(); i++) {
                JSONObject obj = msgs.getJSONObject(i);
                messages.add(new Label(obj.toString()));
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("LandApp","Error",e);
        }
    }

    public class MessagesLoadTask extends AsyncTask<String, Void, Bitmap> {

        String result;
        ProgressDialog dialog;

        public MessagesLoadTask(ProgressDialog dialog){
            this.dialog = dialog;
        }

        protected void onPreExecute() {
            // The progress dialog is shown only when the stored value is the text "null";
            // otherwise the cached list is already visible and the refresh runs without blocking.
            if(AppSettings.prefs.getString(getActivity(), "message").equals("null")) {
                dialog.show();
            }
        }

        // The response is kept in the result field; no bitmap is produced
        protected Bitmap doInBackground(String... urls) {
            try {
                // Any failure here, from a bad user record to a network error, is swallowed and
                // leaves result null for onPostExecute to handle.
                JSONObject user = new JSONObject(AppSettings.prefs.getString(getActivity(),"user"));
                String messagesUrl = "https://api.example/clientmanagement/querymessages/"+user.optString("username");
                result = AppSettings.webService.getRequest(new URL(messagesUrl));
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
                AppSettings.prefs.putString(getActivity(), "message", this.result.toString());
                loadMessages();
            } catch (Exception e) {
                Log.e("LandApp", "Error", e);
            }
            // Dismissed on both paths, even when onPreExecute never showed it.
            dialog.dismiss();
        }
    }
}
