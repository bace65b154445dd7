/*
 * Lets a user type an agent ID and look the agent up on the server, then shows their picture,
 * name, phone and email. The button's listener checks the input and the network, stores the
 * trimmed ID in the agentId field and starts an AgentCheckTask with a progress dialog. The task
 * reads that field on a background thread rather than its execute parameters, and keeps the raw
 * reply in its own response field. Back on the UI thread, showAgent parses that reply and fills
 * the logo and text views. It dismisses the dialog at the end on every path.
 */
package org.beldefen.Features.agents;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.R;

/**
 * agents fragment holds agent data
 * @see android.support.v4.app.Fragment
 */
public class AgentFragment extends Fragment {

    TextView usernameValidation;
    TextView contentText;
    ImageView logoView;
    EditText agentIdInput;
    Button checkButton;
    /**
     * Written by the click listener just before the task starts and read by
     * AgentCheckTask.doInBackground, so it must be set before execute is called.
     */
    String agentId;

    public AgentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View v = inflater.inflate(R.layout.agents, container, false);
        usernameValidation = (TextView) v.findViewById(R.id.usernamevalidation);
        contentText = (TextView) v.findViewById(R.id.content);
        logoView = (ImageView) v.findViewById(R.id.logo);
        agentIdInput = (EditText) v.findViewById(R.id.agentid);
        checkButton = (Button) v.findViewById(R.id.check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the trimmed length, so whitespace-only input gets the validation message.
                if (agentIdInput.getText().toString().trim().length() > 0) {

                    if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
                        // Stored in the field before the task is built, since the task takes no
                        // parameters and reads this field instead.
                        agentId = agentIdInput.getText().toString().trim();
                        ProgressDialog progress = new ProgressDialog(getContext());
                        progress.setMessage("Checking the agent ID");

                        // A new task is made for each click because an AsyncTask instance can be
                        // executed only once.
                        AgentCheckTask task = new AgentCheckTask(progress);
                        task.execute();
                    } else {
                        Toast.makeText(getContext(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    usernameValidation.setVisibility(View.VISIBLE);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * The Bitmap result is always null; the reply travels to the UI thread through the response
     * field instead.
     */
    public class AgentCheckTask extends AsyncTask<String, Integer, Bitmap> {

        ProgressDialog dialog;
        /**
         * Written in doInBackground and read in showAgent; AsyncTask runs onPostExecute after
         * doInBackground has finished, so the read sees the write.
         */
        String response;

        public AgentCheckTask(ProgressDialog progress) {
            dialog = progress;
        }

        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            try {

                // Uri.encode keeps the ID inside one path segment, e.g. "ab 12" is sent as
                // "ab%2012".
                URL url = new URL("https://api.example/usermanagement/validateagent/" + Uri.encode(agentId));
                // If the request throws, the exception is swallowed and response stays null, which
                // showAgent treats as no reply.
                response = AppSettings.webService.getRequest(url);

            } catch (Exception e) {

            }
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            showAgent(result);
        }

        protected void showAgent(Bitmap result) {
            // No reply, or one containing the text "false" anywhere, is not parsed at all; only
            // the dialog is dismissed.
            if (response != null && !response.toString().contains("false")) {
                try {
                    JSONObject jsonObj = new JSONObject(response.toString());

                    // optString turns a numeric 1 into "1" as well, so both 1 and "1" in the reply
                    // count as success.
                    if (jsonObj.optString("status_code").equals("1")) {
                        try {
                            // The agent arrives as JSON text inside status_message; if that text
                            // is not an object, the inner catch ignores it and the views keep
                            // their previous content.
                            JSONObject agent = new JSONObject(jsonObj.optString("status_message"));

                            String imageName = agent.optString("image");

                            if (!agent.optString("image").startsWith("https://media.example")) {
                                imageName = "https://media.example" + agent.optString("image");
                            }

                            Log.v("PropertyApp", imageName);

                            // The profile icon shows while the image loads and stays if it fails;
                            // the image is scaled to 800 by 800 and center-cropped.
                            Picasso.with(getContext())
                                    .load(imageName)
                                    .placeholder(R.drawable.ic_action_profile)
                                    .error(R.drawable.ic_action_profile)
                                    .resize(800, 800)
                                    .centerCrop()
                                    .into(logoView);
                            // A missing field gives an empty line, since optString returns "" for
                            // absent keys.
                            contentText.setText(agent.optString("fullname") + "\n" + agent.optString("phone") + "\n" + agent.optString("email") + "\n");

                        } catch (JSONException e) {

                        }
                    } else {
                        // Any other status code shows the server's status_message as a toast and
                        // leaves the views unchanged.
                        Toast.makeText(getContext(), jsonObj.optString("status_message"), Toast.LENGTH_SHORT).show();
                    }
                } catch(JSONException e) {
                    Log.e("PropertyApp", "Error", e);
                }
            }
            dialog.dismiss();
        }

    }
}
