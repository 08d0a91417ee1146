/*
 * Runs one partner-account request (add, update or summary) off the UI thread and reflects the
 * outcome in the views it was given and in MainActivity's partner fields. doInBackground first
 * downloads a small text whose first space-separated token is the API base URL, then uses
 * requestType to pick one of three methods that POST a JSON ScanRecord and parse a ScanRecord
 * reply. Those methods pass results to onPostExecute only through the fields message, iconResId
 * and spinnerSelection, and through activity fields that they also persist with saveString and
 * saveInt. onPreExecute shows an indeterminate progress bar, and onPostExecute hides it before
 * filling the views or showing the error.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * The generic arguments mean execute takes no parameters, progress values are Integers and
 * doInBackground returns a Boolean success flag to onPostExecute; as with any AsyncTask, an
 * instance can be executed only once, so each request needs a new task.
 */
public class PartnerSyncTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DoPartnerAsync";

    /**
     * Selects both the endpoint called in doInBackground and the set of views that onPostExecute
     * fills.
     */
    private CouponFuncType requestType;
    private String userName;
    private String userEmail;
    private String userPassword;
    private String couponCode;
    private String countryCode;
    /**
     * Sent to the server as the partnerId argument of every ScanRecord request.
     */
    private int partnerType;
    private Spinner countrySpinner;
    private TextView couponText;
    private TextView errorView;
    private TextView totalText;
    private TextView paidText;
    private TextView unpaidText;
    private EditText minBalanceEdit;
    /**
     * A match at list index i is selected at spinner position i + 1, so position 0 is taken by an
     * entry that is not in this list.
     */
    private List<CountryOption> countries;
    private ProgressBar progressBar = null;

    /**
     * Written on the background thread and read in onPostExecute; null means nothing was set, and
     * an empty string suppresses the showError call.
     */
    private String message = null;

    private MainActivity activity = null;
    /**
     * Stays -1 when no country in the list matches the server's country code, and onPostExecute
     * then leaves the spinner as it is.
     */
    private int spinnerSelection = -1;
    /**
     * Stays -1 unless an error path picks an icon; it is passed to showError as is.
     */
    private int iconResId = -1;
    private String protocol = "http";

    /**
     * Only stores references; no view is touched until onPostExecute runs on the UI thread. The
     * total, paid and unpaid views are read only for GetSummary, and minBalanceView only for
     * AddUser and UpdateUser.
     */
    public PartnerSyncTask(CouponFuncType type, String name, String email, String password, String coupon, String country,
                           int paruimId, Spinner spinner, TextView couponView, TextView errView,
                           TextView totalView, TextView paidView, TextView unpaidView, EditText minBalanceView,
                           List<CountryOption> countryList, ProgressBar barView, MainActivity m) {
        this.requestType = type;
        this.userName = name;
        this.userEmail = email;
        this.userPassword = password;
        this.couponCode = coupon;
        this.countryCode = country;
        this.partnerType = paruimId;
        this.countrySpinner = spinner;
        this.couponText = couponView;
        this.errorView = errView;
        this.totalText = totalView;
        this.paidText = paidView;
        this.unpaidText = unpaidView;
        this.minBalanceEdit = minBalanceView;
        this.countries = countryList;
        this.progressBar = barView;
        this.activity = m;
    }

    /**
     * Builds an https URL from server and path, issues a GET and returns the whole body as text;
     * any exception yields an empty string, which is the failure signal that doInBackground
     * checks.
     */
    private String downloadText(String server, String path) {
        StringBuilder s = new StringBuilder("");
        try {
            s.append("https://").append(server).append(path);
            URL url = new URL(s.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Allows up to 200 seconds between reads but only 20 seconds to connect.
            conn.setReadTimeout(200000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // The returned code is not inspected; for an error status, getInputStream throws, and
            // the catch below turns that into an empty result.
            conn.getResponseCode();
            s = new StringBuilder("");
            byte[] buffer = new byte[1024];
            String outLine;
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(conn.getInputStream());
                int bytesRead;
                while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                    outLine = new String(buffer, 0, bytesRead);
                    s.append(outLine);
                }
            } catch (Exception e) {
                // The finally block still runs after this return, so the stream is closed on
                // failure too.
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception ig) {
            return "";
        }
        return s.toString();
    }

    /**
     * Wraps the body according to the Content-Encoding header, matching the gzip and deflate
     * values the POST requests advertise; a missing or other encoding returns the raw stream
     * unchanged.
     */
    private static InputStream decodedStream(HttpURLConnection conn, InputStream raw) throws IOException {
        String enc = conn.getContentEncoding();
        if ("gzip".equalsIgnoreCase(enc)) return new GZIPInputStream(raw);
        if ("deflate".equalsIgnoreCase(enc)) return new InflaterInputStream(raw);
        return raw;
    }

    /**
     * Returns true only when the server answers HTTP 200 and the reply parses; every other outcome
     * sets message and the error icon and returns false. Runtime failures such as a Gson parse
     * error are not caught here and reach doInBackground's catch.
     */
    private boolean requestAddUser(String command, String ownerName, String ownerEmail, String ownerPwd, String coupon, String country, int partnerId) {
        boolean result = false;
        String responseStr = "";

        try {
            ScanRecord format = new ScanRecord(0L, ownerName, ownerEmail, coupon, country, partnerId, null,0, null);
            // The password is set after construction because the constructor has no parameter for
            // it.
            format.setPassword(ownerPwd);
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String str = gson.toJson(format, ScanRecord.class);

            URL url = new URL(command);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            byte[] outBytes = str.getBytes();
            out.write(outBytes);
            out.flush();
            // Closing the output stream before getResponseCode completes the request body so the
            // server can answer.
            out.close();

            int responseCode = conn.getResponseCode();
            BufferedReader in;
            // For a non-200 status the error stream is read, so the server's error text becomes
            // the message shown to the user.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(decodedStream(conn, conn.getInputStream()), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(decodedStream(conn, conn.getErrorStream()), "UTF-8"));
            }
            StringBuilder strBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Each line gets a trailing newline, which Gson ignores as whitespace when
                // parsing.
                strBuilder.append(line + "\n");
            }
            in.close();
            responseStr = strBuilder.toString();
            conn.disconnect();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                ScanRecord resp = gson.fromJson(responseStr, ScanRecord.class);

                // The success message is the localized partner_thankyou template filled with the
                // display name from the reply.
                message = String.format(activity.getStringByKey("partner_thankyou"), resp.getDisplayName());
                // A reply with status 2 and an empty server message clears the text, so
                // onPostExecute shows nothing.
                if (resp.getStatusId() == 2 && resp.getMessage().isEmpty()) message = "";
                activity.partnerCoupon = resp.getCoupon();
                activity.partnerStatusId = resp.getStatusId();
                activity.partnerCountryCode = resp.getCountryCode();
                activity.partnerMinBalance = resp.getMinBalance();
                // Takes the first case-insensitive match; for example, a match at index 2 selects
                // spinner position 3.
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).countryCode.equalsIgnoreCase(activity.partnerCountryCode)) {
                        spinnerSelection = i + 1;
                        break;
                    }
                }
                // The coupon is saved in upper case while activity.partnerCoupon keeps the
                // server's case, so onPostExecute upper-cases it again for display.
                activity.saveString("PartnerCoupon", activity.partnerCoupon.toUpperCase());
                activity.saveInt("PartnerStatusId", activity.partnerStatusId);
                activity.saveString("PartnerCountryCode", activity.partnerCountryCode);
                activity.saveInt("PartnerMinBalance", activity.partnerMinBalance);

                result = true;
            } else {
                // The raw error body, including its trailing newline, is shown as the message.
                message = responseStr;
                iconResId = R.drawable.ic_error_white_24dp;
            }
        } catch (MalformedURLException ex) {
            message = ex.getMessage();
            iconResId = R.drawable.ic_error_white_24dp;
        } catch (IOException ex) {
            message = activity.getStringByKey("err_server_unavailable");
            iconResId = R.drawable.ic_error_white_24dp;
        }
        return result;
    }

    /**
     * Performs the same JSON exchange as requestAddUser against the update endpoint. It differs
     * only in taking the server's message verbatim, so an empty server message means no notice is
     * shown.
     */
    private boolean requestUpdateUser(String command, String ownerName, String ownerEmail, String ownerPwd, String coupon, String country, int partnerId) {
        boolean result = false;
        String responseStr = "";

        try {
            ScanRecord format = new ScanRecord(0L, ownerName, ownerEmail, coupon, country, partnerId, null,0, null);
            format.setPassword(ownerPwd);
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String str = gson.toJson(format, ScanRecord.class);

            URL url = new URL(command);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            byte[] outBytes = str.getBytes();
            out.write(outBytes);
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            BufferedReader in;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(decodedStream(conn, conn.getInputStream()), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(decodedStream(conn, conn.getErrorStream()), "UTF-8"));
            }
            StringBuilder strBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                strBuilder.append(line + "\n");
            }
            in.close();
            responseStr = strBuilder.toString();
            conn.disconnect();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                ScanRecord resp = gson.fromJson(responseStr, ScanRecord.class);

                // Unlike the add flow, no local success text is built; the server decides what, if
                // anything, is shown.
                message = resp.getMessage();
                activity.partnerCoupon = resp.getCoupon();
                activity.partnerStatusId = resp.getStatusId();
                activity.partnerCountryCode = resp.getCountryCode();
                activity.partnerMinBalance = resp.getMinBalance();
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).countryCode.equalsIgnoreCase(activity.partnerCountryCode)) {
                        spinnerSelection = i + 1;
                        break;
                    }
                }
                activity.saveString("PartnerCoupon", activity.partnerCoupon.toUpperCase());
                activity.saveInt("PartnerStatusId", activity.partnerStatusId);
                activity.saveString("PartnerCountryCode", activity.partnerCountryCode);
                activity.saveInt("PartnerMinBalance", activity.partnerMinBalance);

                result = true;
            } else {
                message = responseStr;
                iconResId = R.drawable.ic_error_white_24dp;
            }
        } catch (MalformedURLException ex) {
            message = ex.getMessage();
            iconResId = R.drawable.ic_error_white_24dp;
        } catch (IOException ex) {
            message = activity.getStringByKey("err_server_unavailable");
            iconResId = R.drawable.ic_error_white_24dp;
        }
        return result;
    }

    /**
     * Performs the same JSON exchange against the summary endpoint and additionally formats the
     * total, paid and unpaid counts and amounts into activity strings. It also persists them, so
     * they can be shown and restored without another request.
     */
    private boolean requestSummary(String command, String ownerName, String ownerEmail, String ownerPwd, String coupon, String country, int partnerId) {
        boolean result = false;
        String responseStr = "";

        try {
            ScanRecord format = new ScanRecord(0L, ownerName, ownerEmail, coupon, country, partnerId, null,0, null);
            format.setPassword(ownerPwd);
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String str = gson.toJson(format, ScanRecord.class);

            URL url = new URL(command);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            byte[] outBytes = str.getBytes();
            out.write(outBytes);
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            BufferedReader in;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(decodedStream(conn, conn.getInputStream()), "UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(decodedStream(conn, conn.getErrorStream()), "UTF-8"));
            }
            StringBuilder strBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                strBuilder.append(line + "\n");
            }
            in.close();
            responseStr = strBuilder.toString();
            conn.disconnect();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                ScanRecord resp = gson.fromJson(responseStr, ScanRecord.class);

                message = resp.getMessage();
                activity.partnerCoupon = resp.getCoupon();
                activity.partnerStatusId = resp.getStatusId();
                activity.partnerCountryCode = resp.getCountryCode();
                activity.partnerMinBalance = resp.getMinBalance();
                // A reply with status 1 and no server message gets the localized partner_pending
                // text with the display name.
                if (message.isEmpty() && resp.getStatusId() == 1)
                    message = String.format(activity.getStringByKey("partner_pending"), resp.getDisplayName());
                // Whether the matched country shows amounts as whole numbers
                boolean pt = false;
                for (int i = 0; i < countries.size(); i++) {
                    CountryOption item = countries.get(i);
                    if (item.countryCode.equalsIgnoreCase(activity.partnerCountryCode)) {
                        spinnerSelection = i + 1;
                        // If no country matches, pt stays false and amounts are shown with two
                        // decimals.
                        pt = item.integerAmounts;
                        break;
                    }
                }
                // Counts are stored as strings so they can be saved with saveString and placed
                // directly into the summary text.
                activity.partnerTotalCount = String.valueOf(resp.getTotalCount());
                // With pt true, intValue drops the fraction, so 12.345 becomes "12"; with pt
                // false, setScale(2, HALF_UP) rounds 12.345 to "12.35" and 7 to "7.00".
                activity.partnerTotalAmount = pt ? String.format("%d", resp.getTotalAmount().intValue()) : String.format("%s", resp.getTotalAmount().setScale(2, RoundingMode.HALF_UP));
                activity.partnerPaidCount = String.valueOf(resp.getPaidCount());
                activity.partnerPaidAmount = pt ? String.format("%d", resp.getPaidAmount().intValue()) : String.format("%s", resp.getPaidAmount().setScale(2, RoundingMode.HALF_UP));
                activity.partnerUnpaidCount = String.valueOf(resp.getUnpaidCount());
                activity.partnerUnpaidAmount = pt ? String.format("%d", resp.getUnpaidAmount().intValue()) : String.format("%s", resp.getUnpaidAmount().setScale(2, RoundingMode.HALF_UP));

                activity.saveString("PartnerCoupon", activity.partnerCoupon.toUpperCase());
                activity.saveInt("PartnerStatusId", activity.partnerStatusId);
                activity.saveString("PartnerCountryCode", activity.partnerCountryCode);
                activity.saveInt("PartnerMinBalance", activity.partnerMinBalance);

                activity.saveString("PartnerTotalCount", activity.partnerTotalCount);
                activity.saveString("PartnerTotalAmount", activity.partnerTotalAmount);
                activity.saveString("PartnerPaidCount", activity.partnerPaidCount);
                activity.saveString("PartnerPaidAmount", activity.partnerPaidAmount);
                activity.saveString("PartnerUnpaidCount", activity.partnerUnpaidCount);
                activity.saveString("PartnerUnpaidAmount", activity.partnerUnpaidAmount);

                result = true;
            } else {
                message = responseStr;
                iconResId = R.drawable.ic_error_white_24dp;
            }
        } catch (MalformedURLException ex) {
            // In this method a malformed URL shows the generic server-unavailable text instead of
            // the exception's own message.
            message = activity.getStringByKey("err_server_unavailable");
            iconResId = R.drawable.ic_error_white_24dp;
        } catch (IOException ex) {
            message = activity.getStringByKey("err_server_unavailable");
            iconResId = R.drawable.ic_error_white_24dp;
        }
        return result;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        boolean result = false;
        try {
            // Fetches the text that holds the API base URL before any partner request is made.
            String txt = downloadText("www.partner-service.example", "/misc/cws.rhp");
            // An empty text means the fetch failed; the connectivity check decides between
            // server-unavailable text with no icon and no-internet text with the cloud-off icon.
            if (txt.isEmpty()) {
                if (activity.connectivity.isConnected()) {
                    message = activity.getStringByKey("err_server_unavailable");
                } else {
                    message = activity.getStringByKey("err_server_no_internet");
                    iconResId = R.drawable.ic_cloud_off_white_24dp;
                }
                return result;
            }
            // The first token of the response is the API base URL
            String baseUrl = txt.split(" ")[0];
            switch (requestType) {
                case AddUser:
                    // For AddUser, the entered name, email and password are stored on the activity
                    // and persisted before the request, so they are kept even if the request
                    // fails.
                    activity.payPalName = userName;
                    activity.saveString("PayPalName", activity.payPalName);
                    activity.payPalEmail = userEmail;
                    activity.saveString("PayPalEmail", activity.payPalEmail);
                    activity.payPalPassword = userPassword;
                    activity.saveString("PayPalPassword", activity.payPalPassword);
                    // The endpoint is the base URL followed by "/api/v1/user/add"; if the fetched
                    // text contains no space, the whole text, including any line break, is used as
                    // the base.
                    result = requestAddUser(String.format("%s/api/v1/user/add", baseUrl),
                            userName, userEmail, userPassword, couponCode, countryCode,
                            partnerType);
                    break;
                case UpdateUser:
                    result = requestUpdateUser(String.format("%s/api/v1/user/update", baseUrl),
                            userName, userEmail, userPassword, couponCode, countryCode,
                            partnerType);
                    break;
                case GetSummary:
                    result = requestSummary(String.format("%s/api/v1/user/summary", baseUrl),
                            userName, userEmail, userPassword, couponCode, countryCode,
                            partnerType);
                    break;
            }
        } catch (Exception ig) {
            message = activity.getStringByKey("err_server_unavailable");
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null)
            progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (progressBar != null) {
                // Resets the progress before hiding the bar so that a reused bar does not start at
                // an old value.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (result) {
                switch (requestType) {
                    case AddUser:
                        // A selection of -1 means no country matched, and the spinner is left
                        // alone; passing false to setSelection applies the position without
                        // animation.
                        if (spinnerSelection >= 0)
                            countrySpinner.setSelection(spinnerSelection, false);
                        couponText.setText(activity.partnerCoupon.toUpperCase());
                        // The minimum balance is shown as a plain integer, for example "25".
                        minBalanceEdit.setText(String.format("%d", activity.partnerMinBalance));
                        if (message != null && !message.isEmpty()) {
                            activity.showError(message, iconResId);
                        }
                        break;
                    case UpdateUser:
                        if (spinnerSelection >= 0)
                            countrySpinner.setSelection(spinnerSelection, false);
                        couponText.setText(activity.partnerCoupon.toUpperCase());
                        minBalanceEdit.setText(String.format("%d", activity.partnerMinBalance));
                        if (message != null && !message.isEmpty()) {
                            activity.showError(message, iconResId);
                        }
                        break;
                    case GetSummary:
                        if (spinnerSelection >= 0)
                            countrySpinner.setSelection(spinnerSelection, false);
                        couponText.setText(activity.partnerCoupon.toUpperCase());
                        // With the partner_total label, 5 items and amount 12.35, this line reads
                        // "Total: 5 ($12.35 USD)", with the label taken from the localized text.
                        totalText.setText(String.format("%s: %s ($%s USD)",
                                activity.getStringByKey("partner_total"), activity.partnerTotalCount, activity.partnerTotalAmount));
                        paidText.setText(String.format("%s: %s ($%s USD)",
                                activity.getStringByKey("partner_paid"), activity.partnerPaidCount, activity.partnerPaidAmount));
                        unpaidText.setText(String.format("%s: %s ($%s USD)",
                                activity.getStringByKey("partner_unpaid"), activity.partnerUnpaidCount, activity.partnerUnpaidAmount));
                        if (message != null && !message.isEmpty()) {
                            activity.showError(message, iconResId);
                        }
                        break;
                }
                // The coupon view's tag may carry a LinearLayout that is made visible once a
                // non-empty coupon exists; any other tag type is ignored.
                if (couponText.getTag() != null && !activity.partnerCoupon.isEmpty()) {
                    LinearLayout tabStopView = null;
                    if (couponText.getTag() instanceof LinearLayout) {
                        tabStopView = (LinearLayout)couponText.getTag();
                    }
                    if (tabStopView != null) {
                        if (tabStopView.getVisibility() != View.VISIBLE) {
                            tabStopView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // A failure that set no message still gets the generic server-unavailable text.
                if (message == null) message = activity.getStringByKey("err_server_unavailable");
                // When no errorView was supplied, the error is not shown at all, even though
                // showError is called on the activity.
                if (errorView != null) {
                    // An empty message shows nothing.
                    if (!message.isEmpty()) {
                        activity.showError(message, iconResId);
                    }
                }
            }
        } catch (Exception ex) {
            // An exception's message goes to errorView when one was supplied, and otherwise to the
            // activity's showMessage.
            if (errorView != null) {
                errorView.setText(ex.getMessage());
            } else {
                activity.showMessage(ex.getMessage());
            }
        }
    }

}
