/*
 * Camera capture and upload share a single file under the app's external pictures directory. The
 * capture button hands the camera a FileProvider URI for that file. onActivityResult marks the
 * picture as taken and previews it. Upload reads the file, builds uploadRequest with the stored
 * username and base64 image, and runs UploadTask. The task posts the request to uploadUrl, caches
 * the returned client record when status_code is "1", and shows the server's status_message. The
 * order of steps is enforced only by the pictureTaken flag.
 */
package org.beldefen.Features.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.beldefen.Classes.AppSettings;
import org.beldefen.Classes.WebService;
import org.beldefen.R;

/**
 * Takes one picture with the camera into a file shared through GenericFileProvider, shows it and
 * uploads it as base64 for the stored user. ProfilePicFragment and UploadIdFragment differ only
 * in the upload address, the file name and the instruction shown.
 */
public class PictureFragment extends Fragment {

    /**
     * Request code that onActivityResult matches, so that results of other requests are ignored.
     */
    static final int TAKE_PICTURE = 1;

    private final String uploadUrl;
    private final String fileName;
    private final String instruction;
    ImageView pictureView;
    /**
     * Built on the main thread just before UploadTask starts and read in its doInBackground. A
     * second tap replaces it for the next task.
     */
    JSONObject uploadRequest;
    /**
     * Set only when the camera returns RESULT_OK. It starts false in every new instance, so a
     * re-created fragment asks for a new picture even if the file still exists.
     */
    boolean pictureTaken;

    /**
     * Package-private with arguments, so the framework can only re-create the subclasses, which
     * supply public no-argument constructors.
     */
    PictureFragment(String uploadUrl, String fileName, String instruction) {
        this.uploadUrl = uploadUrl;
        this.fileName = fileName;
        this.instruction = instruction;
    }

    /**
     * The file the camera writes to and the upload reads from.
     */
    public File pictureFile() {
        // The path is the same on every call. The camera writes here, the preview and upload read
        // here, and a new capture overwrites the last one.
        return new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.uploadpicture, container, false);
        ((TextView) view.findViewById(R.id.label)).setText(instruction);
        pictureView = (ImageView) view.findViewById(R.id.picture);

        Button captureButton = (Button) view.findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FileProvider throws IllegalArgumentException unless this authority matches a
                // declared provider whose paths cover pictureFile().
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", pictureFile());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Lets the camera app write through the content URI without any file-system
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, TAKE_PICTURE);
            }
        });

        Button uploadButton = (Button) view.findViewById(R.id.upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pictureTaken) {
                    Toast.makeText(getActivity(), "Take a picture first", Toast.LENGTH_SHORT).show();
                } else if (AppSettings.messageUtils.isNetworkAvailable(getActivity())) {
                    try {
                        JSONObject user = new JSONObject(AppSettings.prefs.getString(getActivity(), "user"));
                        uploadRequest = new JSONObject();
                        uploadRequest.put("username", user.optString("username"));
                        // NO_WRAP keeps the base64 text on one line, so the JSON string has no
                        // embedded line breaks.
                        uploadRequest.put("image", Base64.encodeToString(readPicture(), Base64.NO_WRAP));
                        ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setMessage("Uploading your picture");
                        new UploadTask(dialog).execute();
                    } catch (Exception e) {
                        Log.e("Beldefen", "Error", e);
                    }
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and retry", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            pictureTaken = true;
            // Decodes the full-size file for the preview. If the camera wrote nothing usable,
            // decodeFile returns null and the view is cleared.
            pictureView.setImageBitmap(BitmapFactory.decodeFile(pictureFile().getPath()));
        }
    }

    private byte[] readPicture() throws Exception {
        File file = pictureFile();
        // The whole picture is loaded into one array sized from the file length, which the upload
        // needs all at once for base64.
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            // read may return fewer bytes than asked for, so the loop advances the offset until
            // the array is full.
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    public class UploadTask extends AsyncTask<String, Void, Bitmap> {
        ProgressDialog dialog;
        String response;

        public UploadTask(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                // Exceptions are swallowed and leave response null. new JSONObject(null) in
                // onPostExecute then throws into its catch, so no toast is shown.
                response = WebService.postJson(new URL(uploadUrl), uploadRequest);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                JSONObject json = new JSONObject(response);
                // Only status_code "1" replaces the cached "userCheck" record with the server's
                // client object. Any other reply still shows its status_message below.
                if (json.optString("status_code").equals("1")) {
                    AppSettings.prefs.putString(getActivity(), "userCheck", json.optJSONObject("client").toString());
                }
                Toast.makeText(getActivity(), json.optString("status_message"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("Beldefen", "Error", e);
            }
            // Runs whether the reply parsed or not, so the dialog shown in onPreExecute is always
            // closed.
            dialog.dismiss();
        }
    }
}
