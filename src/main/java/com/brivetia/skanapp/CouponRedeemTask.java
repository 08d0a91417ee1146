/*
 * Redeems a user coupon off the UI thread in two network steps: runInBackground fetches a
 * directory reply with httpGet, takes its first space-separated token as the coupon server base,
 * stores the GPA and coupon in MainActivity statics and settings, then redeemCoupon posts a JSON
 * ClaimCoupon to that base plus the claim path. Both steps leave a user-facing text in
 * errorMessage, the state shared between the worker thread and the UI thread, and on success it
 * holds the redeemed text rather than an error. onPreExecute shows an indeterminate progress bar,
 * and showResult hides it and writes the message to statusText, or to the activity when there is
 * no TextView.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Represents an asynchronous task for redeeming user coupon.
 *
 */
public class CouponRedeemTask extends AsyncTask<Void,Integer,Boolean> {

    // Constant variables
    private static final String TAG = "DoRedeemCouponAsync";

    // Instance variables
    private String playStoreGpa;
    private String userCoupon;
    private String userEmail;
    private TextView statusText;
    /**
     * May be null; every method that touches the bar checks it first.
     */
    private ProgressBar progressBar = null;
    /**
     * Written on the worker thread and read in showResult after the task ends; it carries the
     * success text as well as errors, and stays null if no path set it.
     */
    private String errorMessage = null;
    private MainActivity activity = null;
    private int warningIcon = R.drawable.ic_warning_white_24dp;

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onPostExecute(final Boolean success) {
        showResult(success);
    }
    @Override
    protected Boolean doInBackground(Void... parms) {
        // The returned value becomes the success argument handed to onPostExecute.
        return runInBackground(parms);
    }

    /**
     * Constructor.
     */
    public CouponRedeemTask(String psGpa, String enteredCoupon, String enteredEmail,
                            TextView statusText, ProgressBar progBar, MainActivity mainActivity) {
        this.playStoreGpa = psGpa;
        this.userCoupon = enteredCoupon;
        this.userEmail = enteredEmail;
        this.statusText = statusText;
        this.progressBar = progBar;
        this.activity = mainActivity;
    }

    /**
     * Reads server GET response.
     *
     * @param server - server name
     * @param path - server path
     * @return the response as string, or an empty string on failure
     */
    private String httpGet(String server, String path) {
        // Any exception, including the one getInputStream raises for an error status, drops
        // partial data and returns an empty string, which runInBackground treats as an unreachable
        // directory.
        String res = "";

        byte[] buffer;

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://").append(server).append(path);
        BufferedInputStream bin = null;
        try {
            buffer = new byte[1024];

            URL url = new URL(urlBuilder.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            int timeout = 200000; // 200 secs
            urlConnection.setReadTimeout(timeout);
            int connectionTimeout = 20000; // 20 secs
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // The status is read but not branched on; a failing status shows up as an exception
            // from getInputStream below.
            urlConnection.getResponseCode();

            bin = new BufferedInputStream(urlConnection.getInputStream());
            while(true) {
                int readBytes = bin.read(buffer);
                if (readBytes == -1)
                    break;
                // Each read of up to 1024 bytes is decoded on its own with the platform default
                // charset and appended to the result.
                res += new String(buffer, 0, readBytes);
            }
        } catch (Exception ex) {
            // Any failure yields an empty response
            res = "";
        } finally {
            // bin stays null when the failure came before the stream was opened, so only an opened
            // stream is closed.
            if (bin != null) {
                try {
                    bin.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Checks the user coupon with online coupon server.
     *
     * @param couponServerUrl - coupon server URL
     * @param psGpa - play store GPA
     * @param coupon - user coupon
     * @param uEmail - user email
     * @return true or false depending on online coupon server response
     */
    private boolean redeemCoupon(String couponServerUrl, String psGpa, String coupon, String uEmail) {
        boolean result = false;

        InputStream inputStream = null;

        int responseCode = 0;
        try {
            // Device GUID verification
            if (MainActivity.couponDeviceGuid.isEmpty()) {
                // The device GUID is generated only when the static is empty, upper-cased and
                // saved, so later claims from this install send the same identifier.
                MainActivity.couponDeviceGuid = UUID.randomUUID().toString().toUpperCase();
                activity.saveSettingSTRING_OT("UserCouponDeviceGuid", MainActivity.couponDeviceGuid);
            }

            // Request user coupon to the server
            ClaimCoupon request =
                    new ClaimCoupon(playStoreGpa, userCoupon, MainActivity.couponDeviceGuid, userEmail);
            Gson  gson = new GsonBuilder().create();
            // The request body is the ClaimCoupon, holding the GPA, coupon, device GUID and email,
            // serialised as JSON.
            String json = gson.toJson(request, ClaimCoupon.class);

            URL url = new URL(couponServerUrl);

            // Open connection for sending data
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            // Offering gzip and deflate is why the reply stream is wrapped according to
            // Content-Encoding below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            urlConnection.connect();

            OutputStream os = urlConnection.getOutputStream();
            BufferedOutputStream outputStream = new BufferedOutputStream(os);
            outputStream.write(json.getBytes());
            outputStream.flush();
            // The body must be written and closed before getResponseCode, which completes the
            // request and waits for the reply.
            outputStream.close();

            // read the response
            responseCode = urlConnection.getResponseCode();
            StringBuilder sb = new StringBuilder();
            // Replies other than 200 are read from the error stream so the server's own text can
            // become the message.
            inputStream = responseCode == HttpURLConnection.HTTP_OK ?
                    urlConnection.getInputStream() : urlConnection.getErrorStream();
            String contentEncoding = urlConnection.getContentEncoding();
            // Any other or missing encoding value reads the stream unchanged.
            if ("gzip".equalsIgnoreCase(contentEncoding))
                inputStream = new GZIPInputStream(inputStream);
            else if ("deflate".equalsIgnoreCase(contentEncoding))
                inputStream = new InflaterInputStream(inputStream);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back and a non-empty
                // result always ends with one.
                sb.append(line + "\n");
            }
            bufferedReader.close();
            String res = sb.toString();
            urlConnection.disconnect();

            // Only 200 counts as a redeemed coupon; any other status, for example 400, returns
            // false with the raw reply body as the message.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    result = true;
                    Gson gresponse = new Gson();
                    ClaimCoupon response = gresponse.fromJson(res, ClaimCoupon.class);

                    // Marks the coupon redeemed both in the static and in saved settings, then
                    // sets the success text that showResult displays.
                    MainActivity.userCouponIsRedeemed = true;
                    activity.saveSettingBOOL_OT("UserCouponIsRedeemed", MainActivity.userCouponIsRedeemed);
                    errorMessage = MainActivity.getString("coupon_redeemed");
                } break;
                default:
                    errorMessage = res;
                    break;
            }
        } catch (MalformedURLException mex) {
            result = false;
            // A malformed URL and any I/O failure both report the server as unavailable; runtime
            // exceptions, such as a JSON parse error on a 200 reply, propagate to runInBackground.
            errorMessage = MainActivity.getString("err_server_unavailable");
        } catch (IOException ioex) {
            result = false;
            errorMessage = MainActivity.getString("err_server_unavailable");
        }
        return result;
    }

    /**
     * Update UI progress bar with values.
     *
     * @param values
     */
    protected void updateProgress(Integer... values){
        if (this.progressBar != null) {
            // Only values[0] is used.
            this.progressBar.setProgress(values[0]);
        }
    }

    /**
     * Do the real job of doing to check user coupon online.
     *
     *      1. Ask the directory server for the location of the coupon server
     *      2. Submit the request to this server
     *
     * @param parms
     * @return Boolean depending if it was successfull or not
     */
    protected Boolean runInBackground(Void... parms) {
        // Starts true and is cleared on every failure path below.
        boolean couponResult = true;

        try {
            // 1. Ask the directory server for the location of the couponing server
            final String grs = httpGet("www.coupon-directory.example", "/misc/cws.rhp");
            if (grs.isEmpty()) {
                // An empty directory reply is reported as no internet when the transfer service
                // says the device is offline, and as server unavailable otherwise.
                if (!activity.mCloudTransferService.isOnline())
                    errorMessage = MainActivity.getString("err_server_no_internet");
                else
                    errorMessage = MainActivity.getString("err_server_unavailable");
                couponResult = false;
            } else {
                // Only the first space-separated token is kept, so a reply of two tokens yields
                // just the first as the server base.
                final String[] ear = grs.split(" ");
                final String ews = ear[0];
                // GPA and coupon are stored before the claim is sent, so they persist even when
                // the claim then fails.
                MainActivity.playStoreGpa = playStoreGpa;
                activity.saveSettingSTRING_OT("PlayStoreGPA", MainActivity.playStoreGpa);
                MainActivity.userCoupon = userCoupon;
                activity.saveSettingSTRING_OT("UserCoupon", MainActivity.userCoupon);

                // 2. Submit request to couponing server - to complete the coupon redeem
                final String coupRedeemPath = String.format("%s/api/v1/doclaim", ews);
                couponResult = redeemCoupon(coupRedeemPath, playStoreGpa, userCoupon, userEmail);
            }
        } catch(Exception ex) {
            // Catches whatever redeemCoupon lets through, such as a parse error, and reports the
            // server as unavailable.
            couponResult = false;
            errorMessage = MainActivity.getString("err_server_unavailable");
        }
        return couponResult;
    }

    /**
     * Shows the result of coupon redeem status - valid / non valid.
     *
     * @param success - flag of success / fails
     */
    protected void showResult(final Boolean success) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            // On success the message set in redeemCoupon is written straight to statusText.
            if (success) {
                statusText.setText(errorMessage);
            } else {
                // A failure that recorded no message falls back to the server-unavailable text.
                if (errorMessage == null)
                    errorMessage = MainActivity.getString("err_server_unavailable");
                // Without a TextView the message goes to the activity instead.
                if (statusText != null)
                    statusText.setText(errorMessage);
                else
                    activity.showMessage(errorMessage);
            }

        } catch (Exception ex) {
            // Any UI exception is reported through the same two channels using its own message.
            if (statusText != null)
                statusText.setText(ex.getMessage());
            else
                activity.showMessage(ex.getMessage());
        }
    }

}
