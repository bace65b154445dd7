/*
 * Shows the user's profile as label and value rows built from the cached "userCheck" JSON, then
 * refreshes that cache from the server. onCreateView renders the cached data at once and starts
 * LoadProfileTask when the network is available. The task fetches the client record by the cached
 * login's username and stores it back under "userCheck" if it has a username key. Rows already on
 * screen are not rebuilt, so refreshed data appears the next time this view is created.
 */
package org.beldefen.Features.settings;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.Features.home.settings.SettingsAdapter.ActionListener;
import org.beldefen.R;

public class ProfileDetailsFragment extends Fragment implements ActionListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profiledetails, container, false);
        LinearLayout details = (LinearLayout) view.findViewById(R.id.details);
        // Two layouts are shared by all rows: titles sit flush, while values get a 50-pixel bottom
        // margin that separates one entry from the next.
        RelativeLayout.LayoutParams withoutBottomMargin = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams withBottomMargin = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        withBottomMargin.setMargins(0, 0, 0, 50);
        try {
            String userCheck = AppSettings.prefs.getString(getActivity(), "userCheck");
            JSONObject json = new JSONObject(userCheck);
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // The two image fields are left out; every other key becomes a small uppercase
                // title followed by its value in larger text.
                if(!key.equals("profile_pic") && !key.equals("id_image")){
                    // For example, "nextofkin_phone" becomes "nextofkin phone", then "next of kin
                    // phone", and is shown as "NEXT OF KIN PHONE".
                    String label = key.replace("_"," ").replace("nextofkin","next of kin");
                    TextView title = new TextView(getContext());
                    title.setText(label.toUpperCase());
                    title.setTextSize(10);
                    title.setLayoutParams(withoutBottomMargin);
                    details.addView(title);
                    TextView data = new TextView(getContext());
                    data.setText(json.optString(key));
                    data.setTextSize(18);
                    data.setLayoutParams(withBottomMargin);
                    details.addView(data);
                }
            }
        }catch (JSONException e){   }

        if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
            ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage("Loading data");
            new LoadProfileTask(dialog).execute();
        } else {
            Toast.makeText(getContext(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
        }

        return view;
    }


    @Override
    public void onAction(int code, String data) {

    }


    public class LoadProfileTask extends AsyncTask<String, Void, Bitmap> {
        ProgressDialog dialog;
        String response;

        public LoadProfileTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // The username comes from the cached login reply and is appended to the query
                // path. Any failure here leaves response null.
                String loginResponse = AppSettings.prefs.getString(getActivity(), "user");
                JSONObject json = new JSONObject(loginResponse);
                response = AppSettings.webService.getRequest(
                        new URL("https://backend.lakemont.example/clientmanagement/queryclient/"+json.optString("username"))
                );
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // A null response makes this parse throw; the catch logs it and the dialog is
                // still dismissed.
                JSONObject json = new JSONObject(response);
                Log.v("Lakemont", json.toString() );
                // Only a reply carrying a username replaces the cache, so error replies keep the
                // previous profile.
                if(json.has("username")) {
                    AppSettings.prefs.putString(getActivity(), "userCheck", json.toString());
                }
            } catch (Exception e) {
                Log.e("Lakemont", "Error", e);
            }
            dialog.dismiss();
        }
    }
}
