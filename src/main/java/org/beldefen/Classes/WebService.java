/*
 * Blocking HTTP helpers that return the response text as a string and never throw to their
 * callers. postJson sends a JSON body with OkHttp and falls back to a fixed status_code 2 JSON
 * message. getRequest does a GET through HttpURLConnection, reads the body with readStream, and
 * falls back to the text "false". StatementFragment calls postJson from the background step of an
 * AsyncTask.
 */
package org.beldefen.Classes;

import android.util.Log;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WebService {

    /**
     * Returns the response body. On any exception it returns the status_code 2 slow-connection
     * JSON set above, whose status_message callers show, so callers always get a string.
     */
    public static String postJson(URL url,JSONObject json){
        // Starts as the fallback, so this text is what is returned if anything throws before res
        // is reassigned.
        String res = "{\"status_code\":\"2\",\"status_message\":\"Your connection is slow. Kindly check your internet and try again\"}";
        try {
            String params = json.toString();
            // Only the object's own opening "{" gains the OS field; nested objects and string
            // values are sent as given.
            params = params.replaceFirst("\\{", "{\"OS\":\"Android version 3.0.4\",");

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // A new client is built on every call. Connecting times out after 7 seconds, and reads
            // and writes time out after 9 seconds each.
            OkHttpClient client = new OkHttpClient.Builder().
                    connectTimeout(7000, TimeUnit.MILLISECONDS).
                    readTimeout(9000, TimeUnit.MILLISECONDS).
                    writeTimeout(9000, TimeUnit.MILLISECONDS).
                    build();




            try {

                RequestBody body = RequestBody.create(JSON, params);
                Request request = new Request.Builder().url(url).post(body).build();
                Call call = client.newCall(request);
                // execute blocks until the response arrives or a timeout fires. A timeout throws,
                // is caught below, and leaves res at the fallback.
                Response response = call.execute();
                // The body is taken for any HTTP status, including errors, so only the body text
                // decides what callers see.
                res = response.body().string();
                Log.v("Beldefen", "Request String:" + json);
                Log.v("Beldefen", "Result String:" + res);
                // Any body that contains "timeout" in any letter case is replaced with the
                // fallback message.
                if(res.toLowerCase().contains("timeout")){
                    res = "{\"status_code\":\"2\",\"status_message\":\"Your connection is slow. Kindly check your internet and try again\"}";
                }
            }catch(Exception ex){
                Log.v("Beldefen", "params:"+ex.getMessage());

            }


        }catch(Exception ex){
            Log.v("Beldefen", "params:"+ex.getMessage());
        }
        Log.v("Beldefen", json.toString());
        Log.v("Beldefen", res);
        return res;
    }

    /**
     * Returns the body text, or "false" on any IOException, including the one getInputStream
     * raises for HTTP error statuses. The finally block always disconnects. Connecting times out
     * after 15 seconds and reading after 10.
     */
    public static String getRequest(URL url){
        String res = "false";
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection
                    .setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection
                    .setDoInput(true);

            httpURLConnection.connect();
            // The status code is read but not kept, so the result depends only on whether
            // getInputStream throws.
            httpURLConnection.getResponseCode();
            res = readStream(httpURLConnection.getInputStream());
        }catch(IOException ex){

        }finally{
            if(httpURLConnection!=null){
                httpURLConnection.disconnect();
            }
        }
        Log.v("Beldefen", url.toString());
        Log.v("Beldefen", res);
        return res;
    }

    public WebService(){

    }

    /**
     * Reads the stream line by line as UTF-8 and joins the lines with no separator, so a body
     * whose lines are a and b comes back as "ab". The stream is closed afterward, and an
     * IOException from reading passes on to the caller.
     */
    public static String readStream(InputStream in) throws IOException {
        StringBuffer response = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line = "";
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        try {
            in.close();
        } catch (Exception e) {
            Log.e("Beldefen", "Error", e);
        }
        return response.toString();
    }
}
