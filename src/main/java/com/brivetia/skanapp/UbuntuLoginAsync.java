/*
 * Logs a user into a remote database service on a background thread, then updates the list of
 * database entries and the login dialog on the UI thread. The constructor writes the user name,
 * password, key and database GUID into the shared DbInfo before the task runs. doInBackground
 * builds a login URL for the local address and one for the public address, and posts the
 * serialized UUser to the local one first. On a 200 reply, postLogin replaces the DbInfo's UUser,
 * swaps the matching entry's tag in the list and refreshes MainActivity.ubuntuDbInfoJson.
 * onPostExecute then rebuilds that list entry, fills the dialog fields and dismisses the dialog,
 * or shows errorMessage on failure.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UbuntuLoginAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "UbuntuLoginAsync";
	
	private AlertDialog dialog;
	private DbInfo dbInfo;
	private String name;
	private TextView statusView;
	private LinearLayout listLayout;
	private LinearLayout extraLayout;
	private ImageButton primaryButton;
	private ImageButton secondaryButton;
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;

	/**
	 * Runs on the caller's thread, so dbInfo is already changed before execute is called, even if
	 * the login later fails.
	 */
	public UbuntuLoginAsync(AlertDialog dialog, 
			DbInfo dbInfo,
			String key,
			String userName,
			String userPwd,
			TextView statusView,
			LinearLayout listLayout, 
			LinearLayout extraLayout,
			ImageButton primaryButton,
			ImageButton secondaryButton,
			ProgressBar progressBar,
			MainActivity activity) {
		this.dialog = dialog;
		this.dbInfo = dbInfo;
		this.name = key;
		// Copies the database GUID into the UUser, so the JSON posted by postLogin carries it.
		this.dbInfo.getUUser().setDbGuid(this.dbInfo.getDbGuid());
		this.dbInfo.setUserName(userName);
		this.dbInfo.setUserPassword(userPwd);
		this.dbInfo.setUserKey(key);
		this.statusView = statusView;
		this.listLayout = listLayout;
		this.extraLayout = extraLayout;
		this.primaryButton = primaryButton;
		this.secondaryButton = secondaryButton;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	private String buildUrl(boolean isIpPublic, 
			String equation, 
			DbInfo dbInfo,
			String apiLevel) {
		String httpString = "http://";
		String httpsString = "https://";
		
		boolean bHasSSL = dbInfo.isHasSSL();
		
		// The emptiness check reads the parameter, while the formatted values come from the field.
		// Both callers pass the field itself.
		if (isIpPublic) {
			if (dbInfo.getIpPublic().isEmpty()) {
				return "";
			}
			// A host that already starts with "http" carries its own scheme, so both prefixes are
			// blanked to avoid writing the scheme twice.
			if (dbInfo.getIpPublic().startsWith("http")) {
				httpString = "";
				httpsString = "";
			}
			return String.format(equation,
					bHasSSL ? httpsString : httpString,
					this.dbInfo.getIpPublic(), 
					this.dbInfo.getPort(), 
					apiLevel);
		} else {
			if (dbInfo.getIp().isEmpty()) {
				return "";
			}
			if (dbInfo.getIp().startsWith("http")) {
				httpString = "";
				httpsString = "";
			}
			return String.format(equation,
					bHasSSL ? httpsString : httpString,
					this.dbInfo.getIp(), 
					this.dbInfo.getPort(), 
					apiLevel);
		}
	}
	
	/**
	 * Returns true only when the server answers 200. Every other outcome leaves a message in
	 * errorMessage for onPostExecute.
	 */
	private boolean postLogin(String url, DbInfo dbInfo) {
		int responseCode = -1;
		try {
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(dbInfo.getUUser(), UUser.class);
			
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			//add request header
			con.setReadTimeout(30000);
			con.setConnectTimeout(15000);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");
			con.connect();

			OutputStream os = new BufferedOutputStream(con.getOutputStream());
			os.write(json.getBytes());
			//clean up
			os.flush();
			os.close();

			// Reading the response code completes the request. The body comes from the input
			// stream on 200 and from the error stream otherwise.
			responseCode = con.getResponseCode();
			
			StringBuilder sb = new StringBuilder();
			InputStream in = (responseCode == 200) ?
					con.getInputStream() : 
						con.getErrorStream();
			// The error stream can be null when the server sends no body, so the read is skipped
			// and result stays empty.
			if (in != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line+"\n");
				}
				br.close();
			}
			String result = sb.toString();

			con.disconnect();
			if (responseCode == 200) {
				UUser gsonObj = new Gson().fromJson(result, UUser.class);
				// An empty server message resets errorMessage to "", so the text from an earlier
				// failed attempt is not kept.
				if (gsonObj.getMessage() != null) {
					if (gsonObj.getMessage().isEmpty()) {
						errorMessage = "";
					}
				}
				// The parsed UUser replaces the one in dbInfo. materializeJson runs first, so the
				// stored object is ready before the list entry and the upload JSON are built from
				// it.
				gsonObj.materializeJson();
				this.dbInfo.setUUser(gsonObj);
				// Each child layout's tag is a RadioButton whose UBUNTU_DB_INFO_TAG holds a
				// DbInfo. The first entry with the same GUID, compared case-insensitively, gets
				// the updated dbInfo and the loop stops.
				if (listLayout != null) {
					int childCount = listLayout.getChildCount();
					for (int i = 0; i < childCount; i++) {
						LinearLayout thisLayout = (LinearLayout) listLayout.getChildAt(i);
						RadioButton rb = (RadioButton) thisLayout.getTag();
						if (rb.getTag(R.id.UBUNTU_DB_INFO_TAG) != null) {
							DbInfo info = (DbInfo) rb.getTag(R.id.UBUNTU_DB_INFO_TAG);
							if (this.dbInfo.getDbGuid().equalsIgnoreCase(info.getDbGuid())) {
								rb.setTag(R.id.UBUNTU_DB_INFO_TAG, this.dbInfo);
								break;
							}
						}
					}
				}
				MainActivity.ubuntuDbInfoJson = this.dbInfo.toUploadJson();
			} else {
				// With no body, the message falls back to the status code, for example "HTTP 401".
				errorMessage = result.isEmpty() ? ("HTTP " + responseCode) : result;
			}
		} catch (MalformedURLException me) {
			errorMessage = me.getMessage();
			return false;
		} catch (IOException e) {
			errorMessage = String.format("%s %s",
					MainActivity.getString("err_server_unavailable"),
					e.getLocalizedMessage()
					);
			return false;
		}
		// Reached after both the success and failure branches, so the 200 check alone decides the
		// result.
		return responseCode == 200;
	}
	
	/**
	 * The public address is tried only when the local URL was empty or its login failed. A second
	 * failure overwrites errorMessage from the first.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String url = this.buildUrl(false, "%s%s:%s/api/%s/user/login", this.dbInfo, "v1");
			String url_i = this.buildUrl(true, "%s%s:%s/api/%s/user/login", this.dbInfo, "v1");
			boolean res = false;
			if (!url.isEmpty()) {
				res = this.postLogin(url, this.dbInfo);
			}
			if (!res) {
				// test with ipPublic
				if (!url_i.isEmpty()) {
					res = this.postLogin(url_i, this.dbInfo);
				}
			}
			return res;
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... progressValue) {
		if (this.progressBar != null) {
			this.progressBar.setProgress(progressValue[0]);
		}
	}
	
	@Override
	protected void onPreExecute() {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminate(true);
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the UI thread. Any exception thrown while updating views is shown as a message
	 * instead of propagating.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (this.progressBar != null) {
				this.progressBar.setProgress(0);
				this.progressBar.setVisibility(View.GONE);
			}
			if (result) {
				// On success the primary button is hidden and the secondary button and extra
				// layout are shown. All of this is skipped when no status view was given.
				if (this.statusView != null) {
					this.statusView.setTextColor(Color.WHITE);
					this.primaryButton.setVisibility(View.GONE);
					this.secondaryButton.setVisibility(View.VISIBLE);
					extraLayout.setVisibility(View.VISIBLE);
				}
				LinearLayout thisLayout = null;
				if (this.listLayout != null) {
					// uncheck every entry and remember the one for this database
					for (int i = 0; i < this.listLayout.getChildCount(); i++) {
						try {
							LinearLayout childLayout = (LinearLayout) this.listLayout.getChildAt(i);
							RadioButton rb = (RadioButton) childLayout.getTag();
							rb.setChecked(false);
							DbInfo info = (DbInfo) rb.getTag(R.id.UBUNTU_DB_INFO_TAG);
							if (info.getDbGuid().equalsIgnoreCase(this.dbInfo.getDbGuid())) {
								thisLayout = childLayout;
							}
						} catch (Exception e) {}
					}
					if (thisLayout != null) {
						// The old entry is removed and a new one is added through
						// addUbuntuDbEntry, so the list shows the updated dbInfo.
						this.listLayout.removeView(thisLayout);
					}
					activity.addUbuntuDbEntry(this.dbInfo,
							this.listLayout,
							this.statusView,
							this.dbInfo.getDbName(),
							"", 
							this.extraLayout);
				}
				// Only in dialog mode: the status view keeps the logged-in dbInfo as a tag and
				// shows the database name.
				if (this.dialog != null) {
					this.statusView.setTag(R.id.UBUNTU_DB_INFO_TAG, this.dbInfo);
					this.statusView.setText(this.dbInfo.getDbName());
					
					if (this.statusView.getTag(R.id.UBUNTU_EDIT_TEXT_USER_ID_TAG) != null) {
						EditText edtx = (EditText) this.statusView.getTag(R.id.UBUNTU_EDIT_TEXT_USER_ID_TAG);
						if (edtx != null) {
							edtx.setText(this.dbInfo.getUserName());
						}
					
						// The password fields are filled only when the user field tag is present,
						// because these checks are nested inside that one.
						if (this.statusView.getTag(R.id.UBUNTU_EDIT_TEXT_PWD_TAG) != null) {
							edtx = (EditText) this.statusView.getTag(R.id.UBUNTU_EDIT_TEXT_PWD_TAG);
							if (edtx != null) {
								edtx.setText(this.dbInfo.getUUser().getPwd());
							}
						}
						if (this.statusView.getTag(R.id.UBUNTU_EDIT_TEXT_RPWD_TAG) != null) {
							edtx = (EditText) this.statusView.getTag(R.id.UBUNTU_EDIT_TEXT_RPWD_TAG);
							if (edtx != null) {
								edtx.setText(this.dbInfo.getUUser().getPwd());
							}
						}
					}
	
					// The dialog is dismissed before onUbuntuLoginDone is called, and both happen
					// only when a dialog was given.
					this.dialog.dismiss();
					this.activity.onUbuntuLoginDone();
				}
			} else {
				// No message is shown when errorMessage is still null.
				if (errorMessage != null) {
					if (this.activity != null) {
						this.activity.showMessage(errorMessage);
					}
				}
			}
		} catch(Exception ex) {
			this.activity.showMessage(ex.getMessage());
		}
	}

}
