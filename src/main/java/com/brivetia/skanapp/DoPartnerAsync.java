/*
 * Runs one partner-account request off the UI thread and then writes the outcome into the views
 * handed to the constructor. doInBackground first fetches a short reply over HTTPS whose first
 * space-separated token must be an https base URL, then, chosen by mFuncType, posts the user as
 * JSON to the add, update or summary endpoint under that base. Each request method copies the
 * parsed reply into MainActivity's static PARTNER_ fields, persists them through the activity's
 * save methods, and leaves mErrMsg, mErrIconId and mSpinnerSelPos behind. onPostExecute runs on
 * the UI thread after the background work ends and reads those fields to set the spinner, coupon,
 * minimum balance and totals, or to show an error, so the instance fields are written in the
 * background and read only afterwards.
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
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Void input, Integer progress for the bar, and a Boolean result that is true only when the chosen
 * request got HTTP 200.
 */
public class DoPartnerAsync extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = DoPartnerAsync.class.getSimpleName();

    private ProgressBar mPB = null;

    private CouponFuncType mFuncType;
    private String mPayPalName;
    private String mPayPalEmail;
    private String mPwd;
    private String mLocale;
    private String mCountryCode;
    private int mMinBal;
    /**
     * Message shown once the task ends: null means no path set one, and an empty string means show
     * nothing, because onPostExecute shows only non-empty text.
     */
    private String mErrMsg = null;

    private Spinner mSpinner;
    private TextView mtvCoupon;
    private TextView mtvMsg;
    private TextView mtvTotal;
    private TextView mtvPaid;
    private TextView mtvUnpaid;
    private EditText metMinBal;
    private MainActivity mActivity = null;
    private List<PayPalCountry> mCountries;

    /**
     * Stays -1 when no country in mCountries matches the reply's country code; otherwise country i
     * maps to spinner position i + 1, so the third country (i = 2) selects position 3 and a match
     * never selects position 0.
     */
    private int mSpinnerSelPos = -1;
    /**
     * Drawable passed to doShowMessage along with mErrMsg; it stays -1 on paths that set a message
     * without an icon, such as a reply that isn't an https URL.
     */
    private int mErrIconId = -1;
    
    private String mProtocol = "http";

    /**
     * Only stores the arguments; the views are touched later, in onPreExecute, onProgressUpdate
     * and onPostExecute, never in the background.
     */
    public DoPartnerAsync(CouponFuncType type, String payPalName, String payPalEmail, String pwd,
            String locale, String countryCode, int minBal, Spinner spinner, TextView tvCoupon,
            TextView tvMsg, TextView tvTotal, TextView tvPaid, TextView tvUnpaid, EditText etMinBal,
            List<PayPalCountry> countries, ProgressBar pb, MainActivity activity) {

        this.mFuncType = type;
        this.mPayPalName = payPalName;
        this.mPayPalEmail = payPalEmail;
        this.mPwd = pwd;
        this.mLocale = locale;
        this.mCountryCode = countryCode;
        this.mMinBal = minBal;

        this.mSpinner = spinner;
        this.mtvCoupon = tvCoupon;
        this.mtvMsg = tvMsg;
        this.mtvTotal = tvTotal;
        this.mtvPaid = tvPaid;
        this.mtvUnpaid = tvUnpaid;
        this.metMinBal = etMinBal;

        this.mCountries = countries;
        this.mPB = pb;
        this.mActivity = activity;

    }

    /**
     * The reply body as sent, unpacked when the server compressed it as the request's
     * Accept-Encoding lets it.
     */
    private static InputStream decodedStream(HttpURLConnection conn, InputStream raw) throws IOException {
        // The comparison ignores case, so "GZIP" also matches; a null or unknown encoding returns
        // the stream unchanged.
        String contentEncoding = conn.getContentEncoding();
        if ("gzip".equalsIgnoreCase(contentEncoding)) return new GZIPInputStream(raw);
        if ("deflate".equalsIgnoreCase(contentEncoding)) return new InflaterInputStream(raw);
        return raw;
    }

    private String downloadHttp1(String server, String rpcPath) {

        String resp = "";

        StringBuilder urlBuilder = new StringBuilder("https://").append(server).append(rpcPath);

        BufferedInputStream is = null;

        try {

            URL url = new URL(urlBuilder.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // A read may wait up to 200 seconds, ten times the 20-second connect limit.
            conn.setReadTimeout(200000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // For a 4xx or 5xx status, getInputStream throws, so the catch below turns an error
            // status into "" as well.
            conn.getResponseCode();
            is = new BufferedInputStream(conn.getInputStream());

            int len;
            byte b[] = new byte[1024];
            while ((len = is.read(b)) != -1) {
                // Each read of up to 1024 bytes is turned into text with the platform default
                // charset and appended to the result.
                resp += new String(b, 0, len);
            }

        } catch (Exception ex) {
            // Discards any partial text, so a read that fails halfway also yields "".
            resp = "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return resp;
    }

    /**
     * Posts the form values as JSON and returns true only on HTTP 200; any other status leaves the
     * raw reply body in mErrMsg, and I/O failures return false with a message and the error icon.
     */
    private boolean doAddUser(String addUrl, String payPalName, String payPalEmail, String apiPwd,
            String countryName, String countryCode, int minBal) {

        boolean result = false;
        int responseCode = 0;

        try {

            // Built from the form values with id 0L; the password is set through setPwd, not
            // through the constructor.
            User user = new User(0L, payPalName, payPalEmail, countryName, countryCode, minBal, null, 0, null);
            user.setPwd(apiPwd);

            String userJson = new GsonBuilder().create().toJson(user, User.class);

            URL url = new URL(addUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(userJson.getBytes());
            os.flush();
            os.close();

            responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is read from the error stream,
            // so the server's reason text becomes the message shown to the user.
            InputStream is = decodedStream(conn, responseCode != 200 ? conn.getErrorStream() : conn.getInputStream());
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                // Every line is re-appended with "\n", so the body keeps its line breaks and
                // always ends with a trailing newline.
                sb.append( output + "\n" );
            }
            br.close();

            String response = sb.toString();
            conn.disconnect();

            if (responseCode == 200) {

                Gson parser = new Gson();
                User userResp = parser.fromJson(response, User.class);

                // On success the message is a thank-you note formatted with the email from the
                // reply, not the one that was sent.
                mErrMsg = String.format(MainActivity.getString("partner_thankyou"), userResp.getEmail());
                // Status 2 with an empty server message clears the thank-you note, and
                // onPostExecute then shows nothing.
                if (userResp.getStatus_id() == 2 && userResp.getMessage().isEmpty()) mErrMsg = "";

                // The statics are updated first and then saved below, so what the app holds in
                // memory and what it has stored agree after a successful call.
                MainActivity.PARTNER_COUPON = userResp.getCoupon();
                MainActivity.PARTNER_STATUS_ID = userResp.getStatus_id();
                MainActivity.PARTNER_COUNTRY_CODE = userResp.getCountry_code();
                MainActivity.PARTNER_MIN_BALANCE = userResp.getMin_balance();

                // Case-insensitive linear search; the first match wins, and no match leaves
                // mSpinnerSelPos at -1.
                for (int i = 0; i < mCountries.size(); i++) {
                    if ((mCountries.get(i).code).equalsIgnoreCase(MainActivity.PARTNER_COUNTRY_CODE)) {
                        mSpinnerSelPos = i + 1;
                        break;
                    }
                }

                // The coupon is stored upper-cased, while the static keeps the server's casing;
                // onPostExecute upper-cases it again for display.
                mActivity.saveSettingSTRING_OT("PartnerCoupon", MainActivity.PARTNER_COUPON.toUpperCase());
                mActivity.saveSettingINT_OT("PartnerStatusId", MainActivity.PARTNER_STATUS_ID);
                mActivity.saveSettingSTRING_OT("PartnerCountryCode", MainActivity.PARTNER_COUNTRY_CODE);
                mActivity.saveSettingINT_OT("PartnerMinBalance", MainActivity.PARTNER_MIN_BALANCE);

            } else {
                // The whole error body, trailing newline included, becomes the message, paired
                // with the error icon.
                mErrMsg = response;
                mErrIconId = R.drawable.ic_error_white_24dp;
            }

        } catch (MalformedURLException ex) {
            mErrMsg = ex.getMessage();
            mErrIconId = R.drawable.ic_error_white_24dp;
            return false;

        } catch (IOException ex) {
            mErrMsg = MainActivity.getString("err_server_unavailable");
            mErrIconId = R.drawable.ic_error_white_24dp;
            return false;
        }

        // result is never changed from false, so this returns exactly whether the status was 200.
        return (responseCode == 200 ? true : result);
    }

    /**
     * Same request and persistence as doAddUser, but the success message is the server's own
     * message field rather than the thank-you note.
     */
    private boolean doUpdateUser(String userUrl, String payPalName, String payPalEmail, String apiPwd,
            String countryName, String countryCode, int minBal) {

        boolean result = false;
        int responseCode = 0;

        try {

            User user = new User(0L, payPalName, payPalEmail, countryName, countryCode, minBal, null, 0, null);
            user.setPwd(apiPwd);

            String userJson = new GsonBuilder().create().toJson(user, User.class);

            URL url = new URL(userUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(userJson.getBytes());
            os.flush();
            os.close();

            responseCode = conn.getResponseCode();
            InputStream is = decodedStream(conn, responseCode != 200 ? conn.getErrorStream() : conn.getInputStream());
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append( output + "\n" );
            }
            br.close();

            String response = sb.toString();
            conn.disconnect();

            if (responseCode == 200) {

                Gson parser = new Gson();
                User userResp = parser.fromJson(response, User.class);

                // The server's message is taken as is, so an empty one leads onPostExecute to show
                // nothing.
                mErrMsg = userResp.getMessage();

                MainActivity.PARTNER_COUPON = userResp.getCoupon();
                MainActivity.PARTNER_STATUS_ID = userResp.getStatus_id();
                MainActivity.PARTNER_COUNTRY_CODE = userResp.getCountry_code();
                MainActivity.PARTNER_MIN_BALANCE = userResp.getMin_balance();

                for (int i = 0; i < mCountries.size(); i++) {
                    if ((mCountries.get(i).code).equalsIgnoreCase(MainActivity.PARTNER_COUNTRY_CODE)) {
                        mSpinnerSelPos = i + 1;
                        break;
                    }
                }

                mActivity.saveSettingSTRING_OT("PartnerCoupon", MainActivity.PARTNER_COUPON.toUpperCase());
                mActivity.saveSettingINT_OT("PartnerStatusId", MainActivity.PARTNER_STATUS_ID);
                mActivity.saveSettingSTRING_OT("PartnerCountryCode", MainActivity.PARTNER_COUNTRY_CODE);
                mActivity.saveSettingINT_OT("PartnerMinBalance", MainActivity.PARTNER_MIN_BALANCE);

            } else {
                mErrMsg = response;
                mErrIconId = R.drawable.ic_error_white_24dp;
            }

        } catch (MalformedURLException ex) {
            mErrMsg = ex.getMessage();
            mErrIconId = R.drawable.ic_error_white_24dp;
            return false;

        } catch (IOException ex) {
            mErrMsg = MainActivity.getString("err_server_unavailable");
            mErrIconId = R.drawable.ic_error_white_24dp;
            return false;
        }

        return (responseCode == 200 ? true : result);
    }

    /**
     * Same request as the other two, plus the counts and amounts shown in the totals views,
     * formatted according to the matched country.
     */
    private boolean doUserSummary(String userUrl, String payPalName, String payPalEmail, String apiPwd,
            String countryName, String countryCode, int minBal) {

        boolean result = false;
        int responseCode = 0;

        try {

            User user = new User(0L, payPalName, payPalEmail, countryName, countryCode, minBal, null, 0, null);
            user.setPwd(apiPwd);

            String userJson = new GsonBuilder().create().toJson(user, User.class);

            URL url = new URL(userUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(userJson.getBytes());
            os.flush();
            os.close();

            responseCode = conn.getResponseCode();
            InputStream is = decodedStream(conn, responseCode != 200 ? conn.getErrorStream() : conn.getInputStream());
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append( output + "\n" );
            }
            br.close();

            String response = sb.toString();
            conn.disconnect();

            if (responseCode == 200) {

                Gson parser = new Gson();
                User userResp = parser.fromJson(response, User.class);

                mErrMsg = userResp.getMessage();

                MainActivity.PARTNER_COUPON = userResp.getCoupon();
                MainActivity.PARTNER_STATUS_ID = userResp.getStatus_id();
                MainActivity.PARTNER_COUNTRY_CODE = userResp.getCountry_code();
                MainActivity.PARTNER_MIN_BALANCE = userResp.getMin_balance();

                // An empty server message with status 1 is replaced by the pending note formatted
                // with the reply's email.
                if (mErrMsg.isEmpty() && userResp.getStatus_id() == 1) {
                    mErrMsg = String.format(MainActivity.getString("partner_pending"), userResp.getEmail());
                }

                PayPalCountry ppCountry;
                boolean integerOnly = false;
                // Besides the spinner position, the matched country decides integerOnly; with no
                // match, amounts keep two decimals.
                for (int i = 0; i < mCountries.size(); i++) {

                    ppCountry = mCountries.get(i);
                    if (ppCountry.code.equalsIgnoreCase(MainActivity.PARTNER_COUNTRY_CODE)) {
                        mSpinnerSelPos = i + 1;

                        if (ppCountry.integerOnly) {
                            integerOnly = true;
                        }

                        break;
                    }
                }

                MainActivity.PARTNER_TOTAL_COUNT = String.valueOf(userResp.getTotalCount());
                // HALF_UP at scale 2 turns 12.345 into "12.35"; in integerOnly mode intValue drops
                // the fraction, so 12.9 becomes "12".
                MainActivity.PARTNER_TOTAL_AMOUNT = (integerOnly ?
                        String.format("%d", userResp.getTotalAmount().intValue()) :
                        String.format("%s", userResp.getTotalAmount().setScale(2, RoundingMode.HALF_UP)));

                MainActivity.PARTNER_PAID_COUNT = String.valueOf(userResp.getPaidCount());
                MainActivity.PARTNER_PAID_AMOUNT = (integerOnly ?
                        String.format("%d", userResp.getPaidAmount().intValue()) :
                        String.format("%s", userResp.getPaidAmount().setScale(2, RoundingMode.HALF_UP)));

                MainActivity.PARTNER_UNPAID_COUNT = String.valueOf(userResp.getUnpaidCount());
                MainActivity.PARTNER_UNPAID_AMOUNT = (integerOnly ?
                        String.format("%d", userResp.getUnpaidAmount().intValue()) :
                        String.format("%s", userResp.getUnpaidAmount().setScale(2, RoundingMode.HALF_UP)));

                // The counts and amounts are saved as the formatted strings, so the stored text
                // matches what onPostExecute displays.
                mActivity.saveSettingSTRING_OT("PartnerCoupon", MainActivity.PARTNER_COUPON.toUpperCase());
                mActivity.saveSettingINT_OT("PartnerStatusId", MainActivity.PARTNER_STATUS_ID);
                mActivity.saveSettingSTRING_OT("PartnerCountryCode", MainActivity.PARTNER_COUNTRY_CODE);
                mActivity.saveSettingINT_OT("PartnerMinBalance", MainActivity.PARTNER_MIN_BALANCE);

                mActivity.saveSettingSTRING_OT("PartnerTotalCount", MainActivity.PARTNER_TOTAL_COUNT);
                mActivity.saveSettingSTRING_OT("PartnerTotalAmount", MainActivity.PARTNER_TOTAL_AMOUNT);

                mActivity.saveSettingSTRING_OT("PartnerPaidCount", MainActivity.PARTNER_PAID_COUNT);
                mActivity.saveSettingSTRING_OT("PartnerPaidAmount", MainActivity.PARTNER_PAID_AMOUNT);

                mActivity.saveSettingSTRING_OT("PartnerUnpaidCount", MainActivity.PARTNER_UNPAID_COUNT);
                mActivity.saveSettingSTRING_OT("PartnerUnpaidAmount", MainActivity.PARTNER_UNPAID_AMOUNT);

            } else {
                // As in the other methods, any non-200 body becomes the error text.
                mErrMsg = response;
                mErrIconId = R.drawable.ic_error_white_24dp;
            }

        } catch (MalformedURLException ex) {
            // Unlike the add and update methods, a malformed URL here shows the generic server
            // message instead of the exception text.
            mErrMsg = MainActivity.getString("err_server_unavailable");
            mErrIconId = R.drawable.ic_error_white_24dp;
            return false;

        } catch (IOException ex) {
            mErrMsg = MainActivity.getString("err_server_unavailable");
            mErrIconId = R.drawable.ic_error_white_24dp;
            return false;
        }

        return (responseCode == 200 ? true : result);
    }

    /**
     * Both the fetch of the base URL and the request run here; any exception the request methods
     * don't catch themselves, such as a JSON parse error, reaches the outer catch.
     */
    @Override
    protected Boolean doInBackground(Void... args) {

        boolean result = false;

        try {

            String rpcPath = "/misc/cws.rhp";
            String server = "www.server.example";
            String usrServer = downloadHttp1(server, rpcPath);

            // An empty reply is split into two cases: online gives the generic message with no
            // icon, while offline gives the no-internet message and the cloud-off icon.
            if (usrServer.isEmpty()) {
                if (mActivity.mCloudTransferService.isOnline()) {
                    mErrMsg = MainActivity.getString("err_server_unavailable");
                } else {
                    mErrMsg = MainActivity.getString("err_server_no_internet");
                    mErrIconId = R.drawable.ic_cloud_off_white_24dp;
                }
                return false;
            }

            // the first token of the reply is the API base URL
            String apiUrl = usrServer.split(" ")[0];

            if (!apiUrl.regionMatches(true, 0, "https://", 0, 8)) {
                mErrMsg = MainActivity.getString("err_server_unavailable");
                return false;
            }

            // A null mFuncType makes this switch throw a NullPointerException, which the outer
            // catch turns into the generic message.
            switch (mFuncType) {
                case AddUser:
                    //
                    // save local settings, actual update via API
                    //
                    MainActivity.PAYPAL_NAME = mPayPalName;
                    mActivity.saveSettingSTRING_OT("PayPalName", MainActivity.PAYPAL_NAME);

                    MainActivity.PAYPAL_EMAIL = mPayPalEmail;
                    mActivity.saveSettingSTRING_OT("PayPalEmail", MainActivity.PAYPAL_EMAIL);

                    MainActivity.PAYPAL_PASSWORD = mPwd;
                    mActivity.saveSettingSTRING_OT("PayPalPassword", MainActivity.PAYPAL_PASSWORD);

                    // Each endpoint path is appended straight to the base URL taken from the
                    // reply.
                    String addUrl = String.format("%s/api/v1/user/add", apiUrl);
                    result = doAddUser(addUrl, mPayPalName, mPayPalEmail, mPwd, mLocale, mCountryCode, mMinBal);
                    break;

                case UpdateUser:
                    String userUrl = String.format("%s/api/v1/user/update", apiUrl);
                    result = doUpdateUser(userUrl, mPayPalName, mPayPalEmail, mPwd, mLocale, mCountryCode, mMinBal);
                    break;

                case GetSummary:
                    String summaryUrl = String.format("%s/api/v1/user/summary", apiUrl);
                    result = doUserSummary(summaryUrl, mPayPalName, mPayPalEmail, mPwd, mLocale, mCountryCode, mMinBal);
                    break;

                default:
                    result = false; break;
            }

        } catch (Exception ex) {

            mErrMsg = MainActivity.getString("err_server_unavailable");
            result = false;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // A null bar is skipped here, as it is in the other UI callbacks.
        if (mPB != null) {
            mPB.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mPB != null) {
            // The bar stays indeterminate while the request runs; onPostExecute resets it and
            // hides it again.
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // The bar is hidden on success and on failure alike.
            if (mPB != null) {
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }

            if (result) {

                switch (mFuncType) {
                    case AddUser:
                        // -1 leaves the spinner as it is; passing false to setSelection selects
                        // without animation.
                        if (mSpinnerSelPos >= 0) {
                            mSpinner.setSelection(mSpinnerSelPos, false);
                        }

                        mtvCoupon.setText(MainActivity.PARTNER_COUPON.toUpperCase());
                        // The minimum balance comes back from the server, so the field shows the
                        // stored value, not necessarily what was typed.
                        metMinBal.setText(String.format("%d", MainActivity.PARTNER_MIN_BALANCE));

                        if (mErrMsg != null && !mErrMsg.isEmpty()) {
                            mActivity.doShowMessage(mErrMsg, mErrIconId);
                        }

                        break;

                    case UpdateUser:
                        if (mSpinnerSelPos >= 0) {
                            mSpinner.setSelection(mSpinnerSelPos, false);
                        }

                        mtvCoupon.setText(MainActivity.PARTNER_COUPON.toUpperCase());
                        metMinBal.setText(String.format("%d", MainActivity.PARTNER_MIN_BALANCE));

                        if (mErrMsg != null && !mErrMsg.isEmpty()) {
                            mActivity.doShowMessage(mErrMsg, mErrIconId);
                        }

                        break;

                    case GetSummary:
                        if (mSpinnerSelPos >= 0) {
                            mSpinner.setSelection(mSpinnerSelPos, false);
                        }

                        mtvCoupon.setText(MainActivity.PARTNER_COUPON.toUpperCase());

                        // With count "3" and amount "12.35", this reads as the partner_total label
                        // followed by ": 3 ($12.35 USD)"; the paid and unpaid lines below use the
                        // same pattern.
                        mtvTotal.setText(String.format("%s: %s ($%s USD)",
                                MainActivity.getString("partner_total"), MainActivity.PARTNER_TOTAL_COUNT, MainActivity.PARTNER_TOTAL_AMOUNT));

                        mtvPaid.setText(String.format("%s: %s ($%s USD)",
                                MainActivity.getString("partner_paid"), MainActivity.PARTNER_PAID_COUNT, MainActivity.PARTNER_PAID_AMOUNT));

                        mtvUnpaid.setText(String.format("%s: %s ($%s USD)",
                                MainActivity.getString("partner_unpaid"), MainActivity.PARTNER_UNPAID_COUNT, MainActivity.PARTNER_UNPAID_AMOUNT));

                        if (mErrMsg != null && !mErrMsg.isEmpty()) {
                            mActivity.doShowMessage(mErrMsg, mErrIconId);
                        }

                        break;

                    default: break;
                }

                //
                // show the layout kept in the coupon view's tag once a coupon is set
                //
                if (mtvCoupon.getTag() != null && !MainActivity.PARTNER_COUPON.isEmpty()) {

                    LinearLayout appBarLayout = (mtvCoupon.getTag() instanceof LinearLayout
                            ? (LinearLayout) mtvCoupon.getTag() : null);

                    if (appBarLayout != null && appBarLayout.getVisibility() != View.VISIBLE) {
                        appBarLayout.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // Failure with no message set gets the generic one; an empty message set on
                // purpose stays silent.
                if (mErrMsg == null) {
                    mErrMsg = MainActivity.getString("err_server_unavailable");
                }

                // The message is shown through the activity, but only when mtvMsg was supplied.
                if (mtvMsg != null && !mErrMsg.isEmpty()) {
                    mActivity.doShowMessage(mErrMsg, mErrIconId);
                }
            }

        } catch (Exception ex) {
            if (mtvMsg != null) {
                mtvMsg.setText(ex.getMessage());
            } else {
                mActivity.showMessage(ex.getMessage());
            }
        }
    }
}
