/*
 * Runs one configuration or file request against the database server's v1 HTTP API on a background
 * thread, then applies the outcome to the app's cached model and to the views. The constructor
 * builds the login from the given user key, stores the request object in the field that matches
 * the UConfigType, and keeps the views to update. onPreExecute shows the progress bar,
 * doInBackground hands off to runRequest, and onPostExecute hands off to handleResult. runRequest
 * builds a local and a public URL with buildUrl and calls the matching post or upload method,
 * retrying on the public address when the local attempt returns false. Results reach the UI thread
 * only through fields such as errorMessage, user, searchItems, usbDrives and backupFile, which
 * handleResult reads to add or update views, show messages and dismiss the dialog.
 */
package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Locale;

public class UbuntuConfigTask extends AsyncTask<Void, Integer, Boolean>
{
    /**
     * Tag used only by saveStreamToFile when it logs a failed write.
     */
    private static final String LOG_TAG = "UbuntuConfigAsync";

    /**
     * May be null; onPreExecute, updateProgressBar and handleResult skip it in that case. The save
     * and delete loops in runRequest switch it from indeterminate to determinate before publishing
     * a percentage.
     */
    private ProgressBar progressBar = null;

    /**
     * Dismissed by handleResult only after a successful request, so the dialog stays open to show
     * a failure.
     */
    private AlertDialog dialog;
    /**
     * Shared connection settings and cached model (user, categories, groups). Every request method
     * receives it from runRequest and updates its cached lists on success. The caller's instance
     * is changed in place.
     */
    private DbInfo dbInfo;
    /**
     * Set only for DB_NAME_UPDATE. postServerPower also sends it, so for WS_REBOOT and WS_SHUTDOWN
     * it goes out as null.
     */
    private String dbName;
    /**
     * Key passed in by the caller. It becomes part of the login and is also written into dbInfo.
     */
    private String userKey;
    /**
     * One value decides three things: which field the constructor fills from typedObject, which
     * endpoint and method runRequest uses, and which branch handleResult takes.
     */
    private UConfigType configType;

    /**
     * The request objects below are filled by the constructor from typedObject. Only the one that
     * matches configType is set; the others stay null unless a request method fills them.
     */
    private UCategory category;
    private UCategoryGroup categoryGroup;
    /**
     * Sent as-is as the JSON body by the user add, update and delete methods. postUserAdd also
     * reads its invite flag, name and password.
     */
    private PackageAddEditDeleteUser userRequest;
    private UUserGroup userGroup;
    private USearchItem searchItem;
    /**
     * Set by postDbBackup from the server reply and shown by showBackupResult. It stays null when
     * the reply carries no backup data.
     */
    private UFolderOrFile backupFile;

    /**
     * Built once in the constructor and attached to every request body or multipart login field,
     * so all requests of this task use the same credentials and user key.
     */
    private ULogin login;

    /**
     * Input for FILE_UPDATE_PRIVACY. uploadNewFile replaces it with the upload's own file list.
     */
    private ArrayList<UFile> files;
    /**
     * The single file for FILE_DOWNLOAD_OPEN and the WS and DB uploads. The save and delete loops
     * in runRequest also point it at the current list element, because downloadFile and
     * postFileDelete read only this field.
     */
    private UFile file;
    /**
     * Files chosen for FILE_DOWNLOAD_SAVE and FILE_DELETE. removeDeletedFiles later uses their
     * isDeleted flag and group position.
     */
    private ArrayList<UFile> selectedFiles;
    /**
     * Upload description for FILE_UPLOAD_NEW: files, privacy type, user groups and selected
     * categories.
     */
    private UCpf uploadInfo;
    /**
     * Request for FILE_UPLOAD_ADD. It holds the privacy settings and the existing search item
     * whose files are uploaded. refreshSearchView uses that item's group position.
     */
    private USp searchPrivacy;

    /**
     * Container that handleResult passes to the activity's add and update view helpers. It is also
     * the list of drive panels for USB results.
     */
    private LinearLayout listLayout;

    /**
     * Expected to hold a SearchResultAdapter2. The search, delete and add-file result handlers
     * cast its adapter to that type.
     */
    private ExpandableListView listView;
    /**
     * Hidden by the result handlers when the result list has no groups, and shown when it has at
     * least one.
     */
    private LinearLayout searchPanel;
    private ImageButton expandButton;
    private ImageButton collapseButton;

    /**
     * Filled by postSearch and turned into a new adapter by handleResult for CATEGORY_SEARCH.
     */
    private ArrayList<USearchItem> searchItems;

    /**
     * Stays null until a request method sets it. An empty string marks success with nothing to
     * report. handleResult shows it on any failure when it is non-null, and also shows it as an
     * info message after the save, WS upload and power requests succeed.
     */
    private String errorMessage = null;

    /**
     * Supplies strings by key, the content resolver, settings storage and all view helpers. Many
     * paths dereference it without a null check.
     */
    private MainActivity activity = null;

    /**
     * Both stay null unless postUserAdd succeeds with the invite flag set. handleResult sends the
     * invite only when the body is non-null.
     */
    private String inviteSubject = null;
    private String inviteBody = null;

    /**
     * User built from a server reply by the user add, update and delete methods, then handed to
     * the user view helpers in handleResult.
     */
    private UUserBase user;

    /**
     * Request and target for the USB listing, backup and restore calls. postDbBackup appends the
     * new backup file to it.
     */
    private UUsbDrive usbDrive;
    /**
     * Rebuilt by postGetUsbDrives from the server reply and shown by showUsbDrives.
     */
    private ArrayList<UUsbDrive> usbDrives;

    /**
     * Runs on AsyncTask's worker thread, so runRequest and the methods it calls must reach views
     * only through runOnUiThread or publishProgress.
     */
    @Override
    protected Boolean doInBackground(Void... voids)
    {
        // The Boolean returned here is what onPostExecute receives as result.
        return runRequest(voids);
    }

    /**
     * Runs on the UI thread after doInBackground returns. This is where handleResult may safely
     * touch views.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        handleResult(result);
    }

    /**
     * Receives the percentages that runRequest publishes while saving or deleting several files.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        updateProgressBar(values);
    }

    /**
     * typedObject must match configType: for example, a UCategory for the CATEGORY_* types or an
     * ArrayList of UFile for FILE_DOWNLOAD_SAVE and FILE_DELETE. A wrong class throws
     * ClassCastException here. dbInfo must be non-null, because the login is built from it at
     * once. WS_REBOOT, WS_SHUTDOWN and any other unlisted type ignore typedObject.
     */
    public UbuntuConfigTask(
            AlertDialog alertDialog,
            DbInfo dbInfo,
            String userKey,
            UConfigType configType,
            Object typedObject,
            LinearLayout listLayout,
            LinearLayout searchPanel,
            ImageButton expandButton,
            ImageButton collapseButton,
            ExpandableListView listView,
            ProgressBar progressBar,
            MainActivity activity
    )
    {
        this.dialog = alertDialog;
        this.dbInfo = dbInfo;
        this.userKey = userKey;
        // Every request logs in with the given user key, which dbInfo then keeps.
        this.login = new ULogin(
                this.dbInfo.getDbGuid(),
                this.dbInfo.getUserName(),
                this.dbInfo.getUserPassword(),
                this.userKey
        );
        // Writes the key into the caller's dbInfo, so the change outlives this task even when the
        // request later fails.
        this.dbInfo.setUserKey(this.userKey);

        this.configType = configType;

        // Each case stores typedObject in exactly one field. The request methods then read that
        // field, so a type added to runRequest also needs a case here, or its field stays null.
        switch(this.configType)
        {
            case CATEGORY_ADD: this.category = (UCategory) typedObject; break;
            case CATEGORY_EDIT: this.category = (UCategory) typedObject; break;
            case CATEGORY_DELETE: this.category = (UCategory) typedObject; break;
            case CATEGORY_GROUP_ADD: this.categoryGroup = (UCategoryGroup) typedObject; break;
            case CATEGORY_GROUP_EDIT: this.categoryGroup = (UCategoryGroup) typedObject; break;
            case CATEGORY_GROUP_DELETE: this.categoryGroup = (UCategoryGroup) typedObject; break;
            case USER_ADD: this.userRequest = (PackageAddEditDeleteUser) typedObject; break;
            case USER_EDIT: this.userRequest = (PackageAddEditDeleteUser) typedObject; break;
            case USER_DELETE: this.userRequest = (PackageAddEditDeleteUser) typedObject; break;
            case USER_GROUP_ADD: this.userGroup = (UUserGroup) typedObject; break;
            case USER_GROUP_EDIT: this.userGroup = (UUserGroup) typedObject; break;
            case USER_GROUP_DELETE: this.userGroup = (UUserGroup) typedObject; break;
            case CATEGORY_SEARCH: this.categoryGroup = (UCategoryGroup) typedObject; break;
            case FILE_DOWNLOAD_OPEN: this.file = (UFile) typedObject; break;
            // The generic cast is unchecked. A list holding something other than UFile passes here
            // and fails only when an element is used in runRequest.
            case FILE_DOWNLOAD_SAVE: this.selectedFiles = (ArrayList<UFile>) typedObject; break;
            case FILE_DELETE: this.selectedFiles = (ArrayList<UFile>) typedObject; break;
            case FILE_UPDATE_PRIVACY: this.files = (ArrayList<UFile>) typedObject; break;
            case FILE_UPLOAD_NEW: this.uploadInfo = (UCpf) typedObject; break;
            case FILE_UPLOAD_NEW_WS: this.file = (UFile) typedObject; break;
            case FILE_UPLOAD_NEW_DB: this.file = (UFile) typedObject; break;
            case FILE_UPLOAD_ADD: this.searchPrivacy = (USp) typedObject; break;
            case DB_NAME_UPDATE: this.dbName = (String) typedObject; break;
            case SEARCH_ITEM_CHANGE: this.searchItem = (USearchItem) typedObject; break;
            case GET_USB_DRIVES: this.usbDrive = (UUsbDrive) typedObject; break;
            case DB_BACKUP: this.usbDrive = (UUsbDrive) typedObject; break;
            case DB_RESTORE: this.usbDrive = (UUsbDrive) typedObject; break;
            // WS_REBOOT and WS_SHUTDOWN land here. Their request uses only dbInfo and the login.
            default: break;
        }

        // These views may be null. The result handlers check listView, searchPanel and the two
        // buttons before use, while listLayout is passed to activity helpers as it is.
        this.listLayout = listLayout;

        this.searchPanel = searchPanel;
        this.expandButton = expandButton;
        this.collapseButton = collapseButton;

        this.listView = listView;
        this.progressBar = progressBar;

        this.activity = activity;
    }

    /**
     * Creates a user on the server and mirrors it locally. It posts userRequest as JSON, reads the
     * reply body, and on HTTP 200 builds a UUserBase from the reply, appends it to the cached
     * users, saves the account JSON into the settings, and prepares an invite when one was
     * requested. It returns true only for a 200 reply. Any other status leaves the reply body in
     * errorMessage and returns false, which lets runRequest retry on the public address.
     */
    private boolean postUserAdd(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // A default Gson instance serializes the request object's fields by name. The same
            // pattern builds the body in every JSON method below.
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(this.userRequest, PackageAddEditDeleteUser.class);

            URL url = new URL(urlString);

            // The setters take milliseconds: reads time out after 10 s without data, and
            // connecting after 15 s. A timeout raises an IOException that becomes the generic
            // server-unavailable message.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            // Output must be enabled before connect so the JSON body can be written as a POST
            // body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            // Opens the connection before writing. getOutputStream would also open it, so the
            // explicit call only fixes the order.
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            // Closing the stream sends the body. getResponseCode then blocks until the server
            // answers or the read timeout fires.
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply is read from the input stream. Any other status must be read from the
            // error stream, because getInputStream throws for error codes. getErrorStream can
            // return null, for example when no body was sent, and then an empty byte stream is
            // read so the body becomes an empty string.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                // Each line is re-joined with "\n", so a reply of "{}" becomes "{}\n". Gson
                // ignores the trailing newline when parsing.
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            // The whole body is already read, so disconnecting here loses nothing.
            connection.disconnect();

            if (responseCode == 200)
            {
                // The invite flag is read from the request, not the reply, so it reflects what the
                // caller asked for.
                boolean invite = this.userRequest.getInvite();
                // A body that is not valid JSON throws JsonSyntaxException, a runtime exception
                // not caught here. It reaches runRequest's catch, which sets errorMessage and
                // skips the public retry.
                PackageAddEditDeleteUser packageAddEditDeleteUser = new Gson().fromJson(resultMessage, PackageAddEditDeleteUser.class);
                // errorMessage is cleared only when the reply's message is empty. A non-empty
                // server message leaves the earlier value, which is null or the text from a failed
                // local attempt, and the method still returns true.
                if (packageAddEditDeleteUser.getMessage().isEmpty())
                {
                    this.errorMessage = "";
                }
                // The user takes id, name, role id and role name from the server reply. getRoleId
                // returns a boxed number, so a reply without it throws NullPointerException, which
                // reaches runRequest's catch.
                UUserBase user = new UUserBase(packageAddEditDeleteUser.getId(), packageAddEditDeleteUser.getName(), packageAddEditDeleteUser.getRoleId().intValue(), packageAddEditDeleteUser.getRoleName());
                // The role task flag is narrowed to int and then widened to long. A value beyond
                // the int range would lose its high bits before it is stored.
                user.setUserTasksSelectedIdxFlag((long) packageAddEditDeleteUser.getRoleTaskFlag().intValue());
                this.user = user;
                // Appends to the list that loadUsers returns, so the cached user list shows the
                // new user without a reload.
                dbInfo.getUUser().loadUsers().add(this.user);
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                // Writes the account JSON of dbInfo back into the stored Ubuntu settings, so the
                // added user survives a restart.
                this.activity.saveSettingsPerm_OT(cloudParcel);
                if (invite)
                {
                    this.inviteSubject = this.activity.getString("ubuntu_invite_subject");
                    // The body has a title line, an empty line, then four "label: value" lines:
                    // the public address and port as host:port, the database guid, the new user's
                    // name, and the password from the request. Each is followed by the system line
                    // separator. The outer format has sixteen %s placeholders for the sixteen
                    // arguments, so adding a line means adding both a placeholder and an argument.
                    this.inviteBody = String.format(
                            " %s %s%s %s: %s:%s%s %s: %s%s %s: %s%s %s: %s%s",
                            String.format(
                                    this.activity.getString("ubuntu_invite_title"),
                                    this.activity.getString("config_option_add_db")
                            ),
                            System.getProperty("line.separator"),
                            System.getProperty("line.separator"),
                            this.activity.getString("ubuntu_database_ip_h"),
                            dbInfo.getIpPublic(),
                            dbInfo.getPort(),
                            System.getProperty("line.separator"),
                            this.activity.getString("ubuntu_database_guid_h"),
                            dbInfo.getDbGuid(),
                            System.getProperty("line.separator"),
                            this.activity.getString("user_name_h"),
                            this.userRequest.getName(),
                            System.getProperty("line.separator"),
                            this.activity.getString("password_h"),
                            this.userRequest.getPwd(),
                            System.getProperty("line.separator")
                    );
                }
            } else
            {
                // On a non-200 status the raw reply body, possibly empty, becomes the error text
                // that handleResult shows.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        // Returning false on anything but 200 is what triggers runRequest's retry on the public
        // address.
        return responseCode == 200;
    }

    /**
     * Updates a user on the server. The JSON exchange and error handling match postUserAdd. On
     * success the cached user is replaced with one built from the reply's id, name and role id,
     * but with the role name and task flag taken from the request. Unlike postUserAdd, nothing is
     * written back to the stored settings here.
     */
    private boolean postUserUpdate(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(this.userRequest, PackageAddEditDeleteUser.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Same 10 s read and 15 s connect timeouts, in milliseconds, as the other
            // single-object requests.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A non-200 body is read from the error stream, or from an empty stream when there is
            // none, exactly as in postUserAdd.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // A body that Gson cannot parse throws a runtime exception, which reaches
                // runRequest's catch and skips the public retry.
                PackageAddEditDeleteUser packageAddEditDeleteUser = new Gson().fromJson(resultMessage, PackageAddEditDeleteUser.class);
                // errorMessage is cleared only when the reply's message is empty; otherwise it
                // keeps its earlier value.
                if (packageAddEditDeleteUser.getMessage().isEmpty())
                {
                    this.errorMessage = "";
                }
                // The role name comes from this.userRequest rather than the reply, so the cached
                // user shows what was sent.
                UUserBase user = new UUserBase(packageAddEditDeleteUser.getId(), packageAddEditDeleteUser.getName(), packageAddEditDeleteUser.getRoleId().intValue(), this.userRequest.getRoleName());
                // The task flag from the request is narrowed to int before it is stored as a long,
                // as in postUserAdd.
                user.setUserTasksSelectedIdxFlag((long) this.userRequest.getRoleTaskFlag().intValue());
                this.user = user;
                // The true flag is passed to updateUser on update. postUserDelete passes false for
                // the same user id.
                dbInfo.getUUser().updateUser(this.user, true);
            } else
            {
                // Non-200: the reply body is the message handleResult will show.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            // Read timeouts, refused connections and other I/O failures all end up with this
            // message and false.
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Deletes a user on the server. It sends the whole userRequest and, on HTTP 200, keeps only
     * the id from the reply in a bare UUserBase. That id is all that updateUser with false and the
     * later updateUserView call receive.
     */
    private boolean postUserDelete(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            // The full request object is serialized, not just an id, unlike the category and group
            // delete methods.
            String jsonString = gson.toJson(this.userRequest, PackageAddEditDeleteUser.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply is read from the input stream, and any other status from the error
            // stream or an empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            }
            else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // A body Gson cannot parse throws a runtime exception here, which runRequest's
                // catch turns into errorMessage and false.
                PackageAddEditDeleteUser packageAddEditDeleteUser = new Gson().fromJson(resultMessage, PackageAddEditDeleteUser.class);
                // A non-empty server message leaves errorMessage unchanged even though the request
                // succeeded.
                if (packageAddEditDeleteUser.getMessage().isEmpty())
                {
                    this.errorMessage = "";
                }
                // Only the user id is set; the other fields keep the defaults of the no-argument
                // constructor.
                UUserBase user = new UUserBase();
                user.setUserId(packageAddEditDeleteUser.getId());
                this.user = user;
                // The false flag distinguishes this call from the update path, which passes true
                // for the same method.
                dbInfo.getUUser().updateUser(this.user, false);
            }
            else
            {
                // Non-200 reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Renames the database. It posts UDbInfoBase with the new name, the database guid and the
     * login, and on HTTP 200 stores the name the server returns, not the requested one, in dbInfo.
     * It then saves the account JSON so the name persists. handleResult then shows dbInfo's name
     * in the view.
     */
    private boolean postDbNameUpdate(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // this.dbName is set only when the task was built with DB_NAME_UPDATE, so this method
            // relies on that type.
            UDbInfoBase dbInfoBase = new UDbInfoBase(this.dbName, dbInfo.getDbGuid(), this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(dbInfoBase, UDbInfoBase.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream when there is none.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // Unlike the user methods, success always clears errorMessage here, whatever the
                // reply contains.
                this.errorMessage = "";
                UDbInfoBase retInfoBase = new Gson().fromJson(resultMessage, UDbInfoBase.class);
                // The server's reply decides the stored name. A reply without the field sets
                // whatever getDbName returns for a missing value.
                dbInfo.setDbName(retInfoBase.getDbName());
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                // Persists the account JSON so the new name is kept with the saved settings.
                this.activity.saveSettingsPerm_OT(cloudParcel);
            }
            else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Creates a category. It posts a request built from this.category, with privacy groups, value
     * JSON and the login filled in, and on HTTP 200 copies the new id into this.category. If the
     * current user may see the category, it adds it to the cached categories and saves the
     * category list to settings. handleResult repeats the visibility test to choose between adding
     * a view and updating an existing one.
     */
    private boolean postCategoryAdd(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // Enabled is set on this.category itself before the request object is built. The flag
            // stays set even if the request then fails.
            this.category.setEnabled(true);
            // The request-only fields set below go on category2Add, which is what is sent. The
            // category kept in the cache is this.category.
            UCategory category2Add = new UCategory(this.category);

            // Only for privacy type 2003 are the user groups from getPrivacyUserGroupBases(true)
            // serialized to JSON and sent with the category. Other privacy types send no group
            // list.
            if (category2Add.getPrivacyTypeId() == 2003)
            {
                Gson gsonPug = new Gson();
                String jsonPug = gsonPug.toJson(((UCategory) this.category).getPrivacyUserGroupBases(true));
                category2Add.setPrivacyUserGroupsValue(jsonPug);
            }

            // A category with a value object sends it serialized, with the flag true. Without one,
            // type 302 sends "{}" and type 303 sends a UText built from the display value, both
            // with the flag false. Any other type sends no value at all.
            if (this.category.getValueObject() != null)
            {
                Gson gsonVo = new Gson();
                String jsonVo = gsonVo.toJson(this.category.getValueObject());
                category2Add.setCategoryValue(jsonVo, true);
            }
            else
            {
                switch (category2Add.getTypeId())
                {
                    // Type 302 has no value fields, so an empty JSON object is sent.
                    case 302: category2Add.setCategoryValue("{}", false); break;
                    case 303:
                        Gson gsonT = new Gson();
                        // Type 303 wraps the display text, so the server receives a JSON object
                        // rather than a bare string.
                        UText uText = new UText(category2Add.getDisplayValue());
                        String jsonT = gsonT.toJson(uText);
                        category2Add.setCategoryValue(jsonT, false);
                    break;
                }
            }

            // The login is attached last, after the value is set, so the serialized body carries
            // it.
            category2Add.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(category2Add, UCategory.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            // Same timeouts as the other JSON requests: 10 s read and 15 s connect.
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // Only the new category id is taken from the reply; every other field of
                // this.category stays as the caller set it.
                UCategory retCategory = new Gson().fromJson(resultMessage, UCategory.class);
                this.category.setCategoryId(retCategory.getCategoryId());
                this.errorMessage = "";

                // The visibility test below decides whether the new category enters the local
                // cache. The server keeps it either way.
                boolean needAdd = false;

                // A grouped category is only added when the current user belongs to one of its groups
                if (this.category.getPrivacyTypeId() == 2003)
                {
                    // For privacy type 2003, the loop stops at the first group containing the
                    // current user's id. With no such group, needAdd stays false.
                    for (UUserGroup ug : this.category.getPrivacyUserGroups())
                    {
                        if (ug.containsUser((dbInfo.getUUser().getId())))
                        {
                            needAdd = true;
                            break;
                        }
                    }
                }
                else
                {
                    needAdd = true;
                }
                if (needAdd)
                {
                    // The category is added and the cache serialized before the settings are
                    // written, so getCategoryBasesJson below already includes it.
                    dbInfo.getUUser().loadCategories().add(this.category);
                    dbInfo.getUUser().serializeCategories();
                    CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                    cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                    // The Folder field carries the category list JSON. The Account field is
                    // refreshed too, from dbInfo.
                    cloudParcel.setField(FieldType.Folder, dbInfo.getUUser().getCategoryBasesJson());
                    // The static copy in MainActivity is read back from the parcel, so other
                    // screens see the same JSON that was saved.
                    MainActivity.ubuntuFolder = cloudParcel.getField(FieldType.Folder);
                    this.activity.saveSettingsPerm_OT(cloudParcel);
                }

            } else
            {
                // Non-200: reply body becomes the error text and the cache is untouched.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Updates a category. It builds the request like postCategoryAdd, except that list types 304
     * and 305 send a change description built from the choice items stored in the category's
     * extra, instead of the plain value. On HTTP 200 it clears that extra, recomputes whether the
     * current user can see the category, and updates the cache and the saved category list with
     * that flag.
     */
    private boolean postCategoryUpdate(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // Enabled is set on this.category before the request and remains set if the request
            // fails.
            this.category.setEnabled(true);


            UCategory category2Upd = new UCategory(this.category);

            // Privacy type 2003 adds the serialized user groups, exactly as on add.
            if (category2Upd.getPrivacyTypeId() == 2003)
            {
                Gson gsonPug = new Gson();
                String jsonPug = gsonPug.toJson(((UCategory) this.category).getPrivacyUserGroupBases(true));
                category2Upd.setPrivacyUserGroupsValue(jsonPug);
            }

            if (this.category.getValueObject() != null)
            {
                Gson gsonVo = new Gson();
                String jsonVo = gsonVo.toJson(this.category.getValueObject());
                // Type 304 sends a UListChange rather than the value object. That needs the edited
                // choice list from the extra under UBUNTU_CHOICE_ITEM_LIST_TAG and the current
                // selected index.
                if (this.category.getTypeId() == 304)
                {
                    UList uList = (UList) this.category.getValueObject();
                    // The extra is cast without checking its element type. It is expected to be
                    // the list the edit view stored.
                    ArrayList<UChoiceItem> choiceItems = (ArrayList<UChoiceItem>) this.category.getExtra(R.id.UBUNTU_CHOICE_ITEM_LIST_TAG);
                    // With no edited choice list, the value sent is an empty string with the flag
                    // true, not the serialized value object.
                    if (choiceItems != null && choiceItems.size() != 0)
                    {
                        int index = 0;
                        for (UChoiceItem choiceItem : choiceItems)
                        {
                            if (!choiceItem.isDel())
                            {
                                // Items not marked deleted get consecutive new indices, while
                                // deleted items keep whatever index they had. Example: A, B
                                // (deleted), C gives A index 0 and C index 1.
                                choiceItem.setNewIdx(index++);
                            }
                        }
                        // The change object pairs the renumbered items with the list's currently
                        // selected index.
                        jsonVo = gsonVo.toJson(new UListChange(choiceItems, uList.getSelectedIndex()));
                    }
                    else
                    {
                        jsonVo = "";
                    }
                }
                else if (this.category.getTypeId() == 305)
                {
                    // Type 305 follows the same steps as 304 but sends UListMultiChange with the
                    // selected flag value instead of a single index.
                    UListMulti uListMulti = (UListMulti) this.category.getValueObject();
                    ArrayList<UChoiceItem> choiceItems = (ArrayList<UChoiceItem>) this.category.getExtra(R.id.UBUNTU_CHOICE_ITEM_LIST_TAG);
                    if (choiceItems != null && choiceItems.size() != 0)
                    {
                        int index = 0;
                        for (UChoiceItem choiceItem : choiceItems)
                        {
                            if (!choiceItem.isDel())
                            {
                                // Same renumbering: with X (deleted), Y, Z, the live items Y and Z
                                // get 0 and 1.
                                choiceItem.setNewIdx(index++);
                            }
                        }
                        // The multi-choice change carries the selected flag from the UListMulti
                        // value object.
                        jsonVo = gsonVo.toJson(new UListMultiChange(choiceItems, uListMulti.getSelectedFlag()));
                    }
                    else
                    {
                        jsonVo = "";
                    }
                }
                // Every other type with a value object sends the plain serialized value computed
                // above.
                category2Upd.setCategoryValue(jsonVo, true);
            }
            else
            {
                // Without a value object, types 302 and 303 get the same defaults as on add; other
                // types send no value.
                switch (category2Upd.getTypeId())
                {
                    case 302: category2Upd.setCategoryValue("{}", false); break;
                    case 303:
                        Gson gsonT = new Gson();
                        UText uText = new UText(category2Upd.getDisplayValue());
                        String jsonT = gsonT.toJson(uText);
                        category2Upd.setCategoryValue(jsonT, false);
                    break;
                }
            }

            // The login is attached after the value so the body includes both.
            category2Upd.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(category2Upd, UCategory.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                UCategory retCategory = new Gson().fromJson(resultMessage, UCategory.class);
                // The edited choice list is cleared only after success. A later update of a 304 or
                // 305 category then sends an empty value, unless the edit view stores a new list
                // first.
                if (this.category.getExtra(R.id.UBUNTU_CHOICE_ITEM_LIST_TAG) != null)
                {
                    this.category.putExtra(R.id.UBUNTU_CHOICE_ITEM_LIST_TAG, null);
                }
                this.errorMessage = "";

                // Same rule as on add: privacy type 2003 makes the category visible only to
                // members of its groups; other privacy types are visible to everyone.
                boolean inPrivacyUserGroup = false;

                if (this.category.getPrivacyTypeId() == 2003)
                {
                    for (UUserGroup ug : this.category.getPrivacyUserGroups())
                    {
                        if (ug.containsUser((dbInfo.getUUser().getId())))
                        {
                            inPrivacyUserGroup = true;
                            break;
                        }
                    }
                }
                else
                {
                    inPrivacyUserGroup = true;
                }

                // The visibility flag is handed to updateCategory before serializing, so the saved
                // list matches the cache.
                dbInfo.getUUser().updateCategory(this.category, inPrivacyUserGroup);
                dbInfo.getUUser().serializeCategories();
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                cloudParcel.setField(FieldType.Folder, dbInfo.getUUser().getCategoryBasesJson());
                // Keeps MainActivity's static category JSON in step with the saved Folder field.
                MainActivity.ubuntuFolder = cloudParcel.getField(FieldType.Folder);
                this.activity.saveSettingsPerm_OT(cloudParcel);
            } else
            {
                // Non-200: the extra is kept, so retrying can still send the same choice changes.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Deletes a category. Only the id and the login are sent. On HTTP 200, updateCategory gets the
     * flag false, the category cache is serialized, and only the Folder field of the settings is
     * rewritten; the Account field is left as it was.
     */
    private boolean postCategoryDelete(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // The local category is marked disabled before the request and stays disabled if the
            // server refuses.
            this.category.setEnabled(false);

            // A fresh UCategory carries just the id and login, so no other category fields go to
            // the server.
            UCategory category2Del = new UCategory();
            category2Del.setCategoryId(this.category.getCategoryId());
            category2Del.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(category2Del, UCategory.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // The reply must still be valid JSON for UCategory even though the parsed object
                // is not used. A parse error goes to runRequest's catch.
                UCategory retCategory = new Gson().fromJson(resultMessage, UCategory.class);
                this.errorMessage = "";
                // The false flag is passed to updateCategory, the same call the update path makes
                // when the user may not see the category.
                dbInfo.getUUser().updateCategory(this.category, false);
                dbInfo.getUUser().serializeCategories();
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                cloudParcel.setField(FieldType.Folder, dbInfo.getUUser().getCategoryBasesJson());
                MainActivity.ubuntuFolder = cloudParcel.getField(FieldType.Folder);
                // Persists the updated category list JSON; MainActivity.ubuntuFolder was refreshed
                // from the same parcel just above.
                this.activity.saveSettingsPerm_OT(cloudParcel);
            } else
            {
                // Non-200: reply body becomes the error text; the category stays disabled locally.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Creates a category group. It posts a request built from this.categoryGroup with privacy
     * groups and the login. On HTTP 200 it copies the new id back, adds the group to the cached
     * groups, serializes them, and refreshes the account, upload JSON and category list in the
     * settings and in MainActivity's static fields.
     */
    private boolean postCategoryGroupAdd(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // The request object is built from this.categoryGroup, so the JSON fields set below go
            // only to the server.
            UCategoryGroup categoryGroup2Add = new UCategoryGroup(this.categoryGroup);

            // Only privacy type 2003 sends the serialized user groups.
            if (categoryGroup2Add.getPrivacyTypeId() == 2003)
            {
                Gson gsonPug = new Gson();
                String jsonPug = gsonPug.toJson(this.categoryGroup.getPrivacyUserGroupBases(true));
                categoryGroup2Add.setPrivacyUserGroupsValue(jsonPug);
            }

            categoryGroup2Add.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(categoryGroup2Add, UCategoryGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                UCategoryGroup responseCategoryGroup = new Gson().fromJson(resultMessage, UCategoryGroup.class);
                // Only the id from the reply is applied to the local group.
                this.categoryGroup.setCategoryGroupId(responseCategoryGroup.getCategoryGroupId());
                this.errorMessage = "";

                // The group is cached and serialized before the settings are written, so the saved
                // JSON includes it.
                dbInfo.getUUser().loadCategoryGroups().add(this.categoryGroup);
                dbInfo.getUUser().serializeCategoryGroups();
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                // No stored Ubuntu settings means nothing is saved, but the cache update above
                // still stands and the method returns true.
                if (cloudParcel != null)
                {
                    cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                    // The static upload JSON in MainActivity is refreshed here, and again by
                    // handleResult on success.
                    MainActivity.ubuntuDbInfoJson = dbInfo.toUploadJson();
                    cloudParcel.setField(FieldType.Folder, dbInfo.getUUser().getCategoryBasesJson());
                    MainActivity.ubuntuFolder = cloudParcel.getField(FieldType.Folder);
                    this.activity.saveSettingsPerm_OT(cloudParcel);
                }
            } else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Updates a category group. The request is built as on add. On HTTP 200 the cached group is
     * updated with the flag true and the settings are refreshed when a stored parcel exists.
     */
    private boolean postCategoryGroupUpdate(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            UCategoryGroup categoryGroup2Upd = new UCategoryGroup(this.categoryGroup);

            // Privacy type 2003 sends the serialized user groups, as on add.
            if (categoryGroup2Upd.getPrivacyTypeId() == 2003)
            {
                Gson gsonPug = new Gson();
                String jsonPug = gsonPug.toJson(this.categoryGroup.getPrivacyUserGroupBases(true));
                categoryGroup2Upd.setPrivacyUserGroupsValue(jsonPug);
            }

            categoryGroup2Upd.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(categoryGroup2Upd, UCategoryGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // The reply must parse as UCategoryGroup, but only its success matters here.
                UCategoryGroup responseCategoryGroup = new Gson().fromJson(resultMessage, UCategoryGroup.class);
                this.errorMessage = "";
                // updateCategoryGroup is called with true here and with false by the delete
                // method.
                dbInfo.getUUser().updateCategoryGroup(this.categoryGroup, true);
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                // Settings are written only when a stored parcel exists; the cache update above
                // happens either way.
                if (cloudParcel != null)
                {
                    cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                    MainActivity.ubuntuDbInfoJson = dbInfo.toUploadJson();
                    cloudParcel.setField(FieldType.Folder, dbInfo.getUUser().getCategoryBasesJson());
                    MainActivity.ubuntuFolder = cloudParcel.getField(FieldType.Folder);
                    this.activity.saveSettingsPerm_OT(cloudParcel);
                }
            } else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Deletes a category group, sending only its id and the login. On HTTP 200 updateCategoryGroup
     * gets false and the stored settings are refreshed as on update.
     */
    private boolean postCategoryGroupDelete(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // A fresh object with just the id and login keeps other group fields out of the
            // request.
            UCategoryGroup categoryGroup2Del = new UCategoryGroup();
            categoryGroup2Del.setCategoryGroupId(this.categoryGroup.getCategoryGroupId());
            categoryGroup2Del.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(categoryGroup2Del, UCategoryGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                UCategoryGroup responseCategoryGroup = new Gson().fromJson(resultMessage, UCategoryGroup.class);
                this.errorMessage = "";
                // The same call as the update path, with false instead of true.
                dbInfo.getUUser().updateCategoryGroup(this.categoryGroup, false);
                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu);
                // Settings are skipped when no stored parcel exists.
                if (cloudParcel != null)
                {
                    cloudParcel.setField(FieldType.Account, dbInfo.toJson2());
                    MainActivity.ubuntuDbInfoJson = dbInfo.toUploadJson();
                    cloudParcel.setField(FieldType.Folder, dbInfo.getUUser().getCategoryBasesJson());
                    MainActivity.ubuntuFolder = cloudParcel.getField(FieldType.Folder);
                    this.activity.saveSettingsPerm_OT(cloudParcel);
                }
            } else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Runs a search built from this.categoryGroup and turns the reply into USearchItems. The reply
     * is a JSON array of maps; each map's jsonDescription field is itself a JSON string holding
     * lists of entries. An entry with all of fn, l and fi is a file, and any other entry is a
     * category value keyed by c (category id) and t (type id). Each value adds a UCtv and a piece
     * of the display string. Because Gson parses untyped JSON numbers as Double, every numeric
     * field is cast to Double before conversion.
     */
    private boolean postSearch(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // The list is recreated on each call, so a public retry does not keep items from a
            // failed local attempt.
            this.searchItems = new ArrayList<>();

            UCategoryGroup category2Found = new UCategoryGroup(this.categoryGroup);
            category2Found.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(category2Found, UCategoryGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The read timeout is 30 s here, three times the other JSON requests, leaving time for
            // the server to run the search.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // Parsing into a raw ArrayList makes each element a Map, with numbers as Double
                // and nested arrays as lists.
                ArrayList<Map> retSearchItems = new Gson().fromJson(resultMessage, ArrayList.class);
                for (Map lhm : retSearchItems)
                {
                    // Null array elements are skipped rather than producing an empty search item.
                    if (lhm != null)
                    {
                        // transaction_id and file_count must be present: a missing key makes the
                        // Double cast unbox null and throw, which ends the whole search through
                        // runRequest's catch.
                        int transactionId = ((Double) lhm.get("transaction_id")).intValue();
                        int fileCount = ((Double) lhm.get("file_count")).intValue();
                        String siLocale = (String) lhm.get("locale");
                        String fileList = (String) lhm.get("jsonDescription");
                        // The description is a second JSON document inside a string field, so it
                        // is parsed separately. Each element is a list of entry maps.
                        Object[] openList = new Gson().fromJson(fileList, Object[].class);

                        ArrayList<UCtv> ctvs = new ArrayList<>();
                        ArrayList<UFile> sisFiles = new ArrayList<>();

                        StringBuilder sb2 = new StringBuilder();
                        // The display string starts with a separator character, and each value
                        // appends its text followed by another separator.
                        sb2.append(String.format("%c", '\u25c8'));

                        for(Object oList : openList)
                        {
                            if (oList != null)
                            {
                                // Each outer element is one list of entries. The merge state for
                                // type 305 below is reset per list, so runs never merge across
                                // lists.
                                ArrayList<Map> arrayList = (ArrayList<Map>) oList;
                                if (arrayList != null)
                                {
                                    boolean started = false;
                                    StringBuilder sb3 = null;
                                    int multiCategoryId = 0;
                                    for (Map arrLhm : arrayList)
                                    {
                                        // Null entries inside a list are skipped.
                                        if (arrLhm == null) continue;
                                        // An entry missing any one of fn, l or fi is treated as a
                                        // category value and must then carry c and t.
                                        if (!arrLhm.containsKey("fn") || !arrLhm.containsKey("l") || !arrLhm.containsKey("fi"))
                                        {
                                            int categoryId = ((Double) arrLhm.get("c")).intValue();
                                            int typeId = ((Double) arrLhm.get("t")).intValue();
                                            // The name comes from the cached categories, so a
                                            // category unknown locally shows whatever
                                            // getCategoryName returns for it.
                                            String categoryDisplayName = dbInfo.getUUser().getCategoryName(categoryId);
                                            switch (typeId)
                                            {
                                                case 301:
                                                    // Type 301 reads an index from y and shows the text
                                                    // getFormattedDate returns for it. The UCtv keeps
                                                    // the index boxed as an Integer.
                                                    int listIndex = ((Double) arrLhm.get("y")).intValue();
                                                    String listType = dbInfo.getUUser().getFormattedDate(categoryId, typeId, listIndex);
                                                    sb2.append(String.format(" %s (%s) %c", categoryDisplayName, listType, '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, Integer.valueOf(listIndex)));
                                                    break;
                                                case 302:
                                                    sb2.append(String.format(" %s %c", categoryDisplayName, '\u25c8'));
                                                    // Type 302 shows only the category name; its UCtv
                                                    // value is an empty string.
                                                    ctvs.add(new UCtv(categoryId, typeId, ""));
                                                    break;
                                                case 303:
                                                    // Type 303 shows the raw v value as it was parsed,
                                                    // whatever its JSON type.
                                                    Object memo = arrLhm.get("v");
                                                    sb2.append(String.format(" %s (%s) %c", categoryDisplayName, memo, '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, memo));
                                                    break;
                                                case 304:
                                                {
                                                    // Type 304 shows the v text and records both it and
                                                    // the selected index from s.
                                                    String listItemIds = (String) arrLhm.get("v");
                                                    int multiCategorySelectedIdx = ((Double) arrLhm.get("s")).intValue();
                                                    sb2.append(String.format(" %s (%s) %c", categoryDisplayName, listItemIds, '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, multiCategorySelectedIdx, listItemIds));
                                                }
                                                break;
                                                case 305:
                                                    // Consecutive values of the same multi-choice category are joined into one entry
                                                    if (started && sb3 != null)
                                                    {
                                                        if (categoryId != multiCategoryId)
                                                        {
                                                            sb2.append(sb3.append(String.format(") %c", '\u25c8')).toString());
                                                            sb3 = null;
                                                        }
                                                    }
                                                    // Every 305 entry still gets its own UCtv; only the
                                                    // display text is merged.
                                                    String listItemIds = (String) arrLhm.get("v");
                                                    int multiCategorySelectedIdx = ((Double) arrLhm.get("s")).intValue();
                                                    ctvs.add(new UCtv(categoryId, typeId, multiCategorySelectedIdx, listItemIds));
                                                    if (sb3 == null)
                                                    {
                                                        sb3 = new StringBuilder();
                                                    }
                                                    if (sb3.length() == 0)
                                                    {
                                                        // The first entry of a run opens " name (values" and
                                                        // remembers its category id.
                                                        sb3.append(String.format(" %s (%s", categoryDisplayName, listItemIds));
                                                        multiCategoryId = categoryId;
                                                    }
                                                    else
                                                    {
                                                        // Later entries of the same run add a middle-dot
                                                        // separator and their value. Example: values a and b
                                                        // of one category end up as " Name (a · b)" followed
                                                        // by the separator.
                                                        sb3.append(String.format(" %c %s", '\u00b7', listItemIds));
                                                    }
                                                    started = true;
                                                    break;
                                                case 306:
                                                    // Type 306 reads s as a number: 0 selects one mark
                                                    // and any other value selects the other. The same
                                                    // number is stored twice in the UCtv.
                                                    int bool = ((Double) arrLhm.get("s")).intValue();
                                                    sb2.append(String.format(" %s %c %c", categoryDisplayName, bool == 0 ? '\u237b' : '\u2713', '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, bool, Integer.valueOf(bool)));
                                                    break;
                                                case 307:
                                                    // Type 307 passes the Double v to
                                                    // formatCategoryValue and shows the result in
                                                    // parentheses.
                                                    Double date = (Double) arrLhm.get("v");
                                                    String dateString = dbInfo.getUUser().formatCategoryValue(categoryId, typeId, date);
                                                    sb2.append(String.format(" %s (%s) %c", categoryDisplayName, dateString, '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, date));
                                                    break;
                                                case 308:
                                                    // Type 308 truncates v to an int and prints it as a
                                                    // plain number, so 12.7 shows as 12.
                                                    int timestamp = ((Double) arrLhm.get("v")).intValue();
                                                    sb2.append(String.format(" %s (%d) %c", categoryDisplayName, timestamp, '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, Integer.valueOf(timestamp)));
                                                    break;
                                                case 309:
                                                    // Type 309 is handled like 307, through
                                                    // formatCategoryValue.
                                                    Double date2 = (Double) arrLhm.get("v");
                                                    String durationString = dbInfo.getUUser().formatCategoryValue(categoryId, typeId, date2);
                                                    sb2.append(String.format(" %s (%s) %c", categoryDisplayName, durationString, '\u25c8'));
                                                    ctvs.add(new UCtv(categoryId, typeId, date2));
                                                    break;
                                                // Unknown type ids add neither text nor a UCtv.
                                                default:
                                                    break;
                                            }
                                        }
                                        else
                                        {
                                            // The file is built from fn, l, fi, m5, pi and ti. pi
                                            // and ti go through the same Double cast, so they must
                                            // be present as well; a missing m5 gives a null
                                            // string.
                                            UFile sisFile = new UFile(
                                                    (String) arrLhm.get("fn"),
                                                    ((Double) arrLhm.get("l")).intValue(),
                                                    ((Double) arrLhm.get("fi")).intValue(),
                                                    (String) arrLhm.get("m5"),
                                                    ((Double) arrLhm.get("pi")).intValue(),
                                                    ((Double) arrLhm.get("ti")).intValue()
                                            );
                                            // ugi holds numeric group ids. Each becomes a
                                            // UUserGroupBase with an empty name, enough to record
                                            // membership.
                                            if (arrLhm.containsKey("ugi"))
                                            {
                                                ArrayList<Double> arrArrLhm = (ArrayList<Double>) arrLhm.get("ugi");
                                                if (arrArrLhm != null)
                                                {
                                                    ArrayList<UUserGroupBase> userGroupIds = new ArrayList<>();
                                                    for (Double arrArrLhmUserGroupId : arrArrLhm)
                                                    {
                                                        userGroupIds.add(new UUserGroupBase(arrArrLhmUserGroupId.intValue(), ""));
                                                    }
                                                    sisFile.setPrivacyUserGroups(userGroupIds);
                                                }
                                            }
                                            sisFiles.add(sisFile);
                                        }
                                    }

                                    // Closes a 305 run still open at the end of the list, so the
                                    // last merged value is not lost.
                                    if (started && sb3 != null)
                                    {
                                        sb2.append(sb3.append(String.format(") %c", '\u25c8')).toString());
                                    }
                                }
                            }
                        }

                        // One search item per reply map, carrying its files, its display string
                        // and its typed values.
                        this.searchItems.add(new USearchItem(transactionId, fileCount, siLocale, sisFiles, sb2.toString(), ctvs));
                    }
                }
                // Cleared only after all maps are processed; a runtime exception earlier leaves
                // the previous value.
                this.errorMessage = "";
            } else
            {
                // Non-200: reply body becomes the error text and searchItems stays empty.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Uploads new files as a multipart form. It sends the login, the selected categories, the
     * privacy settings and an md5 list, then the content of each file whose id is 0. The first
     * reply line containing error_id decides the outcome. Every exception is caught here and only
     * sets errorMessage, so runRequest can always retry on the public address. The local parameter
     * bypasses the wifi-name and validity check; runRequest passes false for the local URL and
     * true for the public retry.
     */
    private boolean uploadNewFile(String urlString, DbInfo dbInfo, boolean local)
    {
        boolean result = false;

        MultipartUploader multipartUploader = null;

        try
        {
            // Login, request guid, wifi name and privacy type all come from the upload JSON of
            // dbInfo rather than from dbInfo directly.
            DbInfoUpload dbInfoUpload = new DbInfoUpload(dbInfo.toUploadJson());
            String wifiName = dbInfoUpload.getWifiName();
            String dbName = dbInfoUpload.getDbName();

            String json4 = dbInfoUpload.getULogin().toJson4();
            // The privacy sent for the files comes from uploadInfo.
            String categoryPrivacy = this.uploadInfo.getPrivacyType().toJson5();
            String categoryUserGroups = "";

            // Today's date as eight digits in yyyyMMdd order; Locale.US keeps the digits ASCII so
            // Integer.parseInt below accepts them.
            String lastModifiedDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

            // this.files is replaced with the upload's list, so any earlier value of the field is
            // dropped.
            this.files = this.uploadInfo.getFiles();

            Gson gson = new Gson();
            // The group list goes with the upload only when the privacy type inside dbInfoUpload
            // is 2003. Otherwise file_user_groups is sent as an empty string.
            if (dbInfoUpload.getUPrivacyType().getPrivacyTypeId() == 2003)
            {
                categoryUserGroups = gson.toJson(this.uploadInfo.getUserGroupBases());
            }

            String selectedCategories = gson.toJson(this.uploadInfo.getSelectedCategories());

            // Without the local flag, the upload goes ahead only when a wifi name is set and the
            // upload info is valid. Otherwise no connection is made and the method returns false
            // with the invalid-names message.
            if (local || (!wifiName.isEmpty() && dbInfoUpload.isValid()))
            {
                // The charset name is handed to MultipartUploader along with the URL.
                multipartUploader = new MultipartUploader(urlString, StandardCharsets.UTF_8.name());
                multipartUploader.writeTextField("request_guid", dbInfoUpload.getRequestGuid());
                multipartUploader.writeTextField("login", json4);
                multipartUploader.writeTextField("categories", selectedCategories);

                multipartUploader.writeTextField("file_privacy", categoryPrivacy);
                multipartUploader.writeTextField("file_user_groups", categoryUserGroups);

                // A transaction id of 0 marks a new upload. uploadFileAdd sends the id of an
                // existing search item instead.
                multipartUploader.writeIntField("transaction_id", 0);

                ArrayList<FileNameMd5> fileNameMd5s = new ArrayList<>();
                for (UFile file : this.files)
                {
                    // Files that already have a server id are skipped. The same filter is applied
                    // in the content loop below, so the md5 list and the file parts describe the
                    // same files in the same order.
                    if (file.getId() != 0) continue;

                    // Reads the whole content through the content resolver to hash it. The hash is
                    // also stored on the file.
                    String md5 = computeUriMd5(file.getUri());
                    file.setMd5(md5);
                    fileNameMd5s.add(new FileNameMd5(
                            file.getId(),
                            file.getName(),
                            md5,
                            file.getLength(),
                            file.getLastModifiedYyyymmdd(),
                            Integer.parseInt(lastModifiedDate)
                    ));
                }
                // The md5 list is written before any file part, so it precedes the contents in the
                // form.
                multipartUploader.writeTextField("filesmd5", gson.toJson(fileNameMd5s));

                for (UFile file : this.files)
                {
                    if (file.getId() != 0) continue;

                    // Each file's content is streamed from its Uri under the same field name
                    // "file".
                    multipartUploader.writeContentFile(this.activity, "file", file.getUri(), file.getName());
                }

                // Reply lines before the first error_id line are appended to errorMessage. An
                // error_id of 0 clears it and stops reading; any other id stores the server's
                // message and returns false at once.
                for(String line : multipartUploader.readResponseLines())
                {
                    if (line.contains("error_id"))
                    {
                        UResponseMessage uResponseMessage = gson.fromJson(line, UResponseMessage.class);
                        if (uResponseMessage.getErrorId() == 0)
                        {
                            // The transaction id is read but not kept.
                            uResponseMessage.getTransactionId();
                            this.errorMessage = "";
                            break;
                        }
                        else
                        {
                            this.errorMessage = uResponseMessage.getErrorMessage();
                            return false;
                        }
                    }
                    else
                    {
                        this.errorMessage += line;
                    }
                }
                // Reached when no error_id line reported a failure, including a reply with no
                // error_id line at all.
                result = true;
            }
            else
            {
                // Only reached without the local flag, when the wifi name or upload info check
                // fails.
                this.errorMessage = this.activity.getString("error_invalid_wifi_computer_names");
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (ConnectException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            this.errorMessage = e.getMessage();
        }
        finally
        {
            // The connection is closed on every path. A failure while closing replaces
            // errorMessage but does not change the returned result.
            if (multipartUploader != null)
            {
                try { multipartUploader.closeConnection(); } catch (Exception ex) { this.errorMessage = ex.getMessage(); }
            }
        }

        return result;
    }

    /**
     * Sends new privacy settings for existing files as a multipart form with just the login and a
     * JSON list of UFilePrivacy. Reply handling, the local flag and the exception handling are the
     * same as in uploadNewFile. runRequest passes true on the public retry, so the wifi check is
     * skipped there.
     */
    private boolean updateFilePrivacy(String urlString, DbInfo dbInfo, boolean local)
    {
        boolean result = false;

        MultipartUploader multipartUploader = null;

        try
        {
            DbInfoUpload dbInfoUpload = new DbInfoUpload(dbInfo.toUploadJson());
            String wifiName = dbInfoUpload.getWifiName();
            String dbName = dbInfoUpload.getDbName();

            String json4 = dbInfoUpload.getULogin().toJson4();

            Gson gson = new Gson();

            ArrayList<UFilePrivacy> uFilePrivacies = new ArrayList<>();
            // Every file in this.files is included, whatever its id.
            for (UFile file : this.files)
            {
                // Each entry carries transaction id, file id, name, md5, length, privacy type and
                // the group list as a JSON string. A file without groups sends null for the list
                // instead of "[]".
                uFilePrivacies.add(new UFilePrivacy(
                        file.getTransactionId(),
                        file.getId(),
                        file.getName(),
                        file.getMd5(),
                        file.getLength(),
                        file.getPrivacyTypeId(),
                        file.getPrivacyUserGroups() == null ? null : gson.toJson(file.getPrivacyUserGroups())
                ));
            }

            // No connection is made without the local flag unless a wifi name is set and the
            // upload info is valid.
            if (local || (!wifiName.isEmpty() && dbInfoUpload.isValid()))
            {
                String filesPrivacy = gson.toJson(uFilePrivacies);

                multipartUploader = new MultipartUploader(urlString, StandardCharsets.UTF_8.name());

                multipartUploader.writeTextField("login", json4);
                multipartUploader.writeTextField("files", filesPrivacy);

                // As in uploadNewFile, the first error_id line decides: 0 clears errorMessage and
                // stops reading, any other id returns false with the server's message.
                for(String line : multipartUploader.readResponseLines())
                {
                    if (line.contains("error_id"))
                    {
                        UResponseMessage uResponseMessage = gson.fromJson(line, UResponseMessage.class);
                        if (uResponseMessage.getErrorId() == 0)
                        {
                            uResponseMessage.getTransactionId();
                            this.errorMessage = "";
                            break;
                        }
                        else
                        {
                            this.errorMessage = uResponseMessage.getErrorMessage();
                            return false;
                        }
                    }
                    else
                    {
                        this.errorMessage += line;
                    }
                }
                // True also when the reply has no error_id line.
                result = true;
            }
            else
            {
                // Reached only when the wifi and validity check fails.
                this.errorMessage = this.activity.getString("error_invalid_wifi_computer_names");
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (ConnectException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            this.errorMessage = e.getMessage();
        }
        finally
        {
            // The connection is closed on every path; a close error only overwrites errorMessage.
            if (multipartUploader != null)
            {
                try { multipartUploader.closeConnection(); } catch (Exception ex) { this.errorMessage = ex.getMessage(); }
            }
        }

        return result;
    }

    /**
     * Uploads one file, this.file, to the server's update endpoint. The form names its kind from
     * configType: FILE_UPLOAD_NEW_WS sends "WS" with target name "spc.jar", and FILE_UPLOAD_NEW_DB
     * sends "DB" with "spcupdate.db". Any other type sends neither field. Unlike the other
     * uploads, a successful reply's message is kept in errorMessage, and handleResult shows it for
     * the WS upload.
     */
    private boolean uploadNewWsOrDb(String urlString, DbInfo dbInfo, boolean local)
    {
        boolean result = false;

        MultipartUploader multipartUploader = null;

        try
        {
            DbInfoUpload dbInfoUpload = new DbInfoUpload(dbInfo.toUploadJson());
            String wifiName = dbInfoUpload.getWifiName();
            String dbName = dbInfoUpload.getDbName();

            // Eight ASCII digits in yyyyMMdd order, parsed into an int for the md5 entry.
            String lastModifiedDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

            Gson gson = new Gson();

            String json4 = dbInfoUpload.getULogin().toJson4();

            // Without the local flag, nothing is sent unless a wifi name is set and the upload
            // info is valid.
            if (local || (!wifiName.isEmpty() && dbInfoUpload.isValid()))
            {
                multipartUploader = new MultipartUploader(urlString, StandardCharsets.UTF_8.name());

                multipartUploader.writeTextField("request_guid", dbInfoUpload.getRequestGuid());
                multipartUploader.writeTextField("login", json4);
                if (this.configType == UConfigType.FILE_UPLOAD_NEW_WS)
                {
                    multipartUploader.writeTextField("update_ws_or_db", "WS");
                    multipartUploader.writeTextField("update_ws_trg_name", "spc.jar");
                }
                else if (this.configType == UConfigType.FILE_UPLOAD_NEW_DB)
                {
                    multipartUploader.writeTextField("update_ws_or_db", "DB");
                    multipartUploader.writeTextField("update_db_trg_name", "spcupdate.db");
                }

                // The md5 list always has exactly one entry, and there is no id filter here.
                ArrayList<FileNameMd5> fileNameMd5s = new ArrayList<>();
                String md5 = computeUriMd5(this.file.getUri());
                this.file.setMd5(md5);
                fileNameMd5s.add(new FileNameMd5(
                        this.file.getId(),
                        this.file.getName(),
                        md5,
                        this.file.getLength(),
                        this.file.getLastModifiedYyyymmdd(),
                        Integer.parseInt(lastModifiedDate)
                ));
                multipartUploader.writeTextField("filesmd5", gson.toJson(fileNameMd5s));

                // The file content follows the md5 list, as in the other uploads.
                multipartUploader.writeContentFile(this.activity, "file", this.file.getUri(), this.file.getName());

                for(String line : multipartUploader.readResponseLines())
                {
                    if (line.contains("error_id"))
                    {
                        UResponseMessage uResponseMessage = gson.fromJson(line, UResponseMessage.class);
                        if (uResponseMessage.getErrorId() == 0)
                        {
                            // A success reply keeps its message text, so handleResult can show it
                            // after a WS upload.
                            this.errorMessage = uResponseMessage.getErrorMessage();
                            break;
                        }
                        else
                        {
                            this.errorMessage = uResponseMessage.getErrorMessage();
                            return false;
                        }
                    }
                    else
                    {
                        this.errorMessage += line;
                    }
                }
                // True also when no error_id line arrives.
                result = true;
            }
            else
            {
                this.errorMessage = this.activity.getString("error_invalid_wifi_computer_names");
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (ConnectException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            this.errorMessage = e.getMessage();
        }
        finally
        {
            // Closes the upload connection on every path; close errors only overwrite
            // errorMessage.
            if (multipartUploader != null)
            {
                try { multipartUploader.closeConnection(); } catch (Exception ex) { this.errorMessage = ex.getMessage(); }
            }
        }

        return result;
    }

    /**
     * Adds files to an existing search item. It sends the item's transaction id with the privacy
     * settings, an md5 list and the content of each file whose id is 0. On success the reply
     * message holds a JSON array of file_id and md5 pairs. Each pair gives the new server id to
     * the first local file with a matching md5 and clears that file's absolute path.
     */
    private boolean uploadFileAdd(String urlString, DbInfo dbInfo, boolean local)
    {
        boolean result = false;

        MultipartUploader multipartUploader = null;

        try
        {
            DbInfoUpload dbInfoUpload = new DbInfoUpload(dbInfo.toUploadJson());
            String wifiName = dbInfoUpload.getWifiName();
            String dbName = dbInfoUpload.getDbName();

            Gson gson = new Gson();

            String json4 = dbInfoUpload.getULogin().toJson4();
            String categoryPrivacy = this.searchPrivacy.getPrivacyType().toJson5();
            String lastModifiedDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String categoryUserGroups = "";
            // Unlike uploadNewFile, this test reads the privacy type from searchPrivacy itself;
            // type 2003 sends its user groups, any other sends an empty string.
            if (this.searchPrivacy.getPrivacyType().getPrivacyTypeId() == 2003)
            {
                categoryUserGroups = gson.toJson(this.searchPrivacy.getUserGroups());
            }

            // Without the local flag, nothing is sent unless a wifi name is set and the upload
            // info is valid.
            if (local || (!wifiName.isEmpty() && dbInfoUpload.isValid()))
            {
                multipartUploader = new MultipartUploader(urlString, StandardCharsets.UTF_8.name());
                multipartUploader.writeTextField("request_guid", dbInfoUpload.getRequestGuid());
                multipartUploader.writeTextField("login", json4);

                multipartUploader.writeTextField("file_privacy", categoryPrivacy);
                multipartUploader.writeTextField("file_user_groups", categoryUserGroups);

                // Sending the search item's transaction id, instead of 0, attaches the files to
                // that item.
                multipartUploader.writeIntField("transaction_id", this.searchPrivacy.getSearchItem().getTransactionId());

                ArrayList<FileNameMd5> fileNameMd5s = new ArrayList<>();
                for (UFile file : this.searchPrivacy.getSearchItem().getFiles())
                {
                    // Files with a server id are already stored and are left out of both the md5
                    // list and the content parts.
                    if (file.getId() != 0) continue;

                    // The hash is stored on the file so the server's reply can be matched back to
                    // it below.
                    String md5 = computeUriMd5(file.getUri());
                    file.setMd5(md5);
                    fileNameMd5s.add(new FileNameMd5(
                            file.getId(),
                            file.getName(),
                            md5,
                            file.getLength(),
                            file.getLastModifiedYyyymmdd(),
                            Integer.parseInt(lastModifiedDate)
                    ));
                }
                multipartUploader.writeTextField("filesmd5", gson.toJson(fileNameMd5s));

                for (UFile file : this.searchPrivacy.getSearchItem().getFiles())
                {
                    if (file.getId() != 0) continue;

                    // Contents are sent in the same order as the md5 entries.
                    multipartUploader.writeContentFile(this.activity, "file", file.getUri(), file.getName());
                }

                for(String line : multipartUploader.readResponseLines())
                {
                    if (line.contains("error_id"))
                    {
                        UResponseMessage uResponseMessage = gson.fromJson(line, UResponseMessage.class);
                        if (uResponseMessage.getErrorId() == 0)
                        {
                            uResponseMessage.getTransactionId();
                            // The server returns the ids it assigned to the uploaded files, matched by md5
                            ArrayList<Map> retSearchItems = gson.fromJson(uResponseMessage.getErrorMessage(), ArrayList.class);
                            for (Map lhm : retSearchItems)
                            {
                                // file_id must be present, or unboxing the missing Double throws;
                                // the catch below then reports the exception message.
                                int fileId = ((Double) lhm.get("file_id")).intValue();
                                String md5 = (String) lhm.get("md5");

                                for (UFile file : this.searchPrivacy.getSearchItem().getFiles())
                                {
                                    // md5 is compared ignoring case. Each file must have an md5,
                                    // which files from search results carry as m5 and new files
                                    // get from the loop above.
                                    if (!file.getMd5().equalsIgnoreCase(md5)) continue;
                                    file.setId(fileId);
                                    file.setAbsPath("");
                                    // The break gives each returned pair to one file only. Two
                                    // local files with the same content match the same first file.
                                    break;
                                }
                            }
                            // Stops reading the reply after the first successful error_id line;
                            // the remaining lines are ignored.
                            break;
                        }
                        else
                        {
                            this.errorMessage = uResponseMessage.getErrorMessage();
                            return false;
                        }
                    }
                    else
                    {
                        this.errorMessage += line;
                    }
                }
                // True also when the reply has no error_id line, in which case no ids are
                // assigned.
                result = true;
            }
            else
            {
                this.errorMessage = this.activity.getString("error_invalid_wifi_computer_names");
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (ConnectException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            this.errorMessage = e.getMessage();
        }
        finally
        {
            // Closes the connection on every path; a close failure only replaces errorMessage.
            if (multipartUploader != null)
            {
                try { multipartUploader.closeConnection(); } catch (Exception ex) { this.errorMessage = ex.getMessage(); }
            }
        }

        return result;
    }

    /**
     * Sends a power request (reboot or shutdown, by URL) as JSON with this.dbName, the database
     * guid and the login. Without the local flag, it returns false before connecting unless dbInfo
     * has a wifi name and is complete. On HTTP 200 the reply is a UResponseMessage: error id 0
     * keeps the server's message for handleResult to show, and any other id returns false with
     * that message.
     */
    private boolean postServerPower(String urlString, DbInfo dbInfo, boolean local)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // this.dbName is null here unless the task was built for DB_NAME_UPDATE.
            UDbInfoBase dbInfoBase = new UDbInfoBase(this.dbName, dbInfo.getDbGuid(), this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(dbInfoBase, UDbInfoBase.class);

            String wifiName = dbInfo.getWifiName();
            String dbName = dbInfo.getDbName();
            // This check reads dbInfo directly, while the upload methods read a DbInfoUpload built
            // from it.
            if (local || (!wifiName.isEmpty() && dbInfo.isComplete()))
            {
                URL url = new URL(urlString);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Same 10 s read and 15 s connect timeouts as the other JSON requests.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.connect();

                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                os.write(jsonString.getBytes());
                os.flush();
                os.close();

                responseCode = connection.getResponseCode();

                StringBuilder sb = new StringBuilder();
                BufferedReader br = null;
                InputStreamReader in;
                // A 200 reply comes from the input stream; other statuses from the error stream,
                // or an empty stream.
                if (responseCode == 200)
                {
                    in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                } else
                {
                    in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
                }

                br = new BufferedReader(in);
                String line;
                while((line = br.readLine()) != null)
                {
                    sb.append(line + "\n");
                }

                br.close();

                resultMessage = sb.toString();

                connection.disconnect();

                if (responseCode == 200)
                {
                    this.errorMessage = "";
                    UResponseMessage responseMessage = gson.fromJson(resultMessage, UResponseMessage.class);
                    // Success keeps the message text, which handleResult shows for WS_REBOOT and
                    // WS_SHUTDOWN.
                    if (responseMessage.getErrorId() == 0)
                    {
                        this.errorMessage = responseMessage.getErrorMessage();
                    }
                    else
                    {
                        this.errorMessage = responseMessage.getErrorMessage();
                        return false;
                    }
                }
                else
                {
                    // A non-200 body becomes the error text and the method returns false at the
                    // end.
                    this.errorMessage = resultMessage;
                }
            }
            else
            {
                // The method returns here without any network traffic.
                this.errorMessage = this.activity.getString("error_invalid_wifi_computer_names");
                return false;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Downloads this.file. It posts a UFileDownload with id, name, md5, length and login, and
     * writes the reply body to one of two places. When the file has an absolute path, that string
     * is taken as a storage-access tree Uri and saveStreamToFile writes through DocumentFile.
     * Otherwise the content goes to localFolder/name on disk, created as needed. The result is
     * true only for HTTP 200 with a completed write; a non-200 body becomes errorMessage.
     */
    private boolean downloadFile(String urlString, DbInfo dbInfo)
    {
        boolean result = false;

        boolean success = false;

        try
        {
            // The request carries the file's id, name, md5 and length together with the login.
            UFileDownload uFileDownload = new UFileDownload(
                    this.file.getId(),
                    this.file.getName(),
                    this.file.getMd5(),
                    this.file.getLength(),
                    this.login
            );

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(uFileDownload, UFileDownload.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The read timeout of 10 s applies between chunks of the download, not to the whole
            // transfer.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            int responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            if (responseCode == 200)
            {
                // A non-empty absolute path selects the document-tree write; an empty one selects
                // the plain file path below.
                if (!this.file.getAbsPath().isEmpty())
                {
                    StringBuilder errors = new StringBuilder();
                    // An empty new name keeps the server file's name, and only the collision
                    // suffix may change it.
                    if (!saveStreamToFile(
                            this.activity.getApplicationContext(),
                            this.file.getAbsPath(),
                            this.file.getName(),
                            connection.getInputStream(),
                            "",
                            errors
                    ))
                    {
                        this.errorMessage = errors.toString();
                        success = false;
                    }
                    else
                    {
                        success = true;
                    }
                }
                else
                {
                    // The folder is created when missing. If creation fails, opening the output
                    // stream throws FileNotFoundException, which the IOException clause reports.
                    File folder = new File(this.file.getLocalFolder());
                    if (!folder.exists())
                    {
                        folder.mkdirs();
                    }
                    // Joins folder and name with the platform separator; for example folder dl and
                    // name a.pdf give dl/a.pdf.
                    String fullFileName = String.format("%s%s%s", this.file.getLocalFolder(), File.separator, this.file.getName());
                    // A name with ".." segments that resolves outside the folder is refused with
                    // the file-save error, and nothing is written.
                    if (!isInsideFolder(this.file.getLocalFolder(), fullFileName))
                    {
                        this.errorMessage = String.format("%s %s", this.activity.getString("error_file_save"), this.file.getName());
                        connection.disconnect();
                        return false;
                    }
                    in = new InputStreamReader(connection.getInputStream());
                    FileOutputStream fileOutputStream = new FileOutputStream(fullFileName);
                    int bytesRead = -1;
                    // Buffer of 5,242,880 bytes (5 MiB), used both for the read loop and as the
                    // size of the buffered streams.
                    byte[] buffer = new byte[5242880];
                    BufferedInputStream bis = new BufferedInputStream(connection.getInputStream(), buffer.length);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, buffer.length);
                    try
                    {
                        // Copies until read returns -1, writing only the bytes actually read in
                        // each pass.
                        while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
                        {
                            bos.write(buffer, 0, bytesRead);
                        }
                        bos.flush();
                    }
                    finally
                    {
                        // Close errors are ignored, so a finished copy is not turned into a
                        // failure.
                        try { bos.close(); } catch (IOException ex) { }
                        try { bis.close(); } catch (IOException ex) { }
                    }
                    success = true;
                }
            }
            else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
                br = new BufferedReader(in);
                String line;
                while ((line = br.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                br.close();
                this.errorMessage = sb.toString();
                success = false;
            }

            // Disconnecting after the body is fully consumed releases the connection on both
            // branches.
            connection.disconnect();

            // Both conditions are needed: a 200 whose write failed still returns false.
            if (success && responseCode == 200)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            result = false;
        }
        catch (IOException e)
        {
            // Canonical-path errors from isInsideFolder are also IOExceptions and end up with this
            // message.
            this.errorMessage = this.activity.getString("err_server_unavailable");
            result = false;
        }

        return result;
    }

    /**
     * Resolves both paths to canonical form, removing "." and ".." and following symbolic links,
     * and tests the target against the folder with a trailing separator. The separator keeps a
     * sibling folder from matching: base /a/dl/ does not prefix /a/dl2/x.pdf. Throws IOException
     * when a path cannot be resolved.
     */
    private static boolean isInsideFolder(String folderPath, String fullFileName) throws IOException
    {
        String base = new File(folderPath + File.separator).getCanonicalPath();
        // Canonical paths drop the trailing separator, so it is added back before the prefix test.
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        String target = new File(fullFileName).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * Asks the server to delete this.file, sending the same UFileDownload fields as a download.
     * Any 200 reply counts as success without its body being read. Another status reads the error
     * body into errorMessage, which runRequest copies onto the file.
     */
    private boolean postFileDelete(String urlString, DbInfo dbInfo)
    {
        boolean result = false;

        try
        {
            boolean success = false;

            UFileDownload uFileDownload = new UFileDownload(
                    this.file.getId(),
                    this.file.getName(),
                    this.file.getMd5(),
                    this.file.getLength(),
                    this.login
            );

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(uFileDownload, UFileDownload.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            int responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 body is never read; only the status matters.
            if (responseCode == 200)
            {
                this.errorMessage = "";
                success = true;
            }
            else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
                br = new BufferedReader(in);
                String line;
                while ((line = br.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                br.close();
                this.errorMessage = sb.toString();
                success = false;
            }

            // Disconnecting here also discards any unread success body.
            connection.disconnect();

            if (success && responseCode == 200)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            result = false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            result = false;
        }

        return result;
    }

    /**
     * Asks the server for its USB drives. On HTTP 200 with error id 0, the reply's message field
     * holds a JSON array of drives. Each becomes a UUsbDrive with its required and optional
     * fields, a list of top-level folders and their direct children, and a list of top-level
     * files. A non-zero error id returns false with the server's message.
     */
    private boolean postGetUsbDrives(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // The login is set on the caller's drive object before it is sent.
            this.usbDrive.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(this.usbDrive, UUsbDrive.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            }
            else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                this.errorMessage = "";
                UResponseMessage responseMessage = gson.fromJson(resultMessage, UResponseMessage.class);
                if (responseMessage.getErrorId() == 0)
                {
                    // The drive list is a JSON document inside the message string, so it is parsed
                    // a second time.
                    ArrayList<Map> retUsbDrives = gson.fromJson(responseMessage.getErrorMessage(), ArrayList.class);
                    // The list is rebuilt on each successful call.
                    this.usbDrives = new ArrayList<>();
                    for (Map retDrives : retUsbDrives)
                    {
                        UUsbDrive usbDrive = new UUsbDrive();
                        usbDrive.setDev((String) retDrives.get("dev"));
                        usbDrive.setLabel((String) retDrives.get("label"));
                        usbDrive.setUuid((String) retDrives.get("uuid"));
                        usbDrive.setType((String) retDrives.get("type"));
                        // partition_uuid must be present, or replaceAll runs on null and throws.
                        // Any run of double quotes at either end is removed, so "\"AB12\"" becomes
                        // "AB12".
                        usbDrive.setPartitionUuid(((String) retDrives.get("partition_uuid")).replaceAll("^\"+|\"+$", ""));
                        // path, avail, used_percent and mount_point are optional and are set only
                        // when the reply has them.
                        if (retDrives.get("path") != null) usbDrive.setPath((String) retDrives.get("path"));
                        if (retDrives.get("avail") != null) usbDrive.setAvail((String) retDrives.get("avail"));
                        if (retDrives.get("used_percent") != null) usbDrive.setUsedPercent((String) retDrives.get("used_percent"));
                        if (retDrives.get("mount_point") != null) usbDrive.setMountPoint((String) retDrives.get("mount_point"));
                        if (retDrives.get("folders") != null)
                        {
                            ArrayList<Map> folders = (ArrayList<Map>) retDrives.get("folders");
                            if (folders != null)
                            {
                                ArrayList<UFolderOrFile> ufolders = new ArrayList<>();
                                for (Map folder : folders)
                                {
                                    // Lengths arrive as Double and are truncated to long; name and
                                    // the folder Boolean must be present for each entry.
                                    long folderLength = ((Double) folder.get("length")).longValue();
                                    String folderName = (String) folder.get("name");
                                    Boolean folderFlag = (Boolean) folder.get("folder");
                                    UFolderOrFile ufolder = new UFolderOrFile(folderName, folderLength, folderFlag.booleanValue());

                                    // Only one nested level is read: subfolders of a top-level
                                    // folder are added, but their own children are not.
                                    if (folder.get("folders") != null)
                                    {
                                        ArrayList<Map> subFolders = (ArrayList<Map>) folder.get("folders");
                                        for (Map subFolder : subFolders)
                                        {
                                            long subFolderLength = ((Double) subFolder.get("length")).longValue();
                                            String subFolderName = (String) subFolder.get("name");
                                            Boolean subFolderFlag = (Boolean) subFolder.get("folder");
                                            ufolder.addFolder(new UFolderOrFile(subFolderName, subFolderLength, subFolderFlag.booleanValue()));
                                        }
                                    }
                                    // Nested files also go through addFolder, told apart from
                                    // subfolders only by their own folder flag.
                                    if (folder.get("files") != null)
                                    {
                                        ArrayList<Map> subFiles = (ArrayList<Map>) folder.get("files");
                                        for (Map subFile : subFiles)
                                        {
                                            long subFileLength = ((Double) subFile.get("length")).longValue();
                                            String subFileName = (String) subFile.get("name");
                                            Boolean subFileFlag = (Boolean) subFile.get("folder");
                                            ufolder.addFolder(new UFolderOrFile(subFileName, subFileLength, subFileFlag.booleanValue()));
                                        }
                                    }

                                    ufolders.add(ufolder);
                                }
                                usbDrive.setFolders(ufolders);
                            }
                        }
                        // Top-level files are a separate list on the drive, next to the folders.
                        if (retDrives.get("files") != null)
                        {
                            ArrayList<Map> files = (ArrayList<Map>) retDrives.get("files");
                            if (files != null)
                            {
                                ArrayList<UFolderOrFile> ufiles = new ArrayList<>();
                                for (Map file : files)
                                {
                                    long fileLength = ((Double) file.get("length")).longValue();
                                    String fileName = (String) file.get("name");
                                    Boolean fileFlag = (Boolean) file.get("folder");
                                    ufiles.add(new UFolderOrFile(fileName, fileLength, fileFlag.booleanValue()));
                                }
                                usbDrive.setFiles(ufiles);
                            }
                        }
                        this.usbDrives.add(usbDrive);
                    }
                }
                else
                {
                    // A non-zero error id returns false and the drive list stays as it was before
                    // this call.
                    this.errorMessage = responseMessage.getErrorMessage();
                    return false;
                }
            }
            else
            {
                // Non-200: reply body becomes the error text and the method returns false at the
                // end.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Asks the server to restore the database from the drive described by this.usbDrive. On HTTP
     * 200 with error id 0 nothing else is kept and errorMessage stays empty. A non-zero id returns
     * false with the server's message.
     */
    private boolean postDbRestore(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            this.usbDrive.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(this.usbDrive, UUsbDrive.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The read timeout is 300,000 ms (5 minutes), leaving time for the server to finish
            // the restore before it answers.
            connection.setReadTimeout(300000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            }
            else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                this.errorMessage = "";
                UResponseMessage responseMessage = new Gson().fromJson(resultMessage, UResponseMessage.class);
                if (responseMessage.getErrorId() == 0)
                {
                    // The success message is read but not stored; handleResult has no DB_RESTORE
                    // branch.
                    responseMessage.getErrorMessage();
                }
                else
                {
                    this.errorMessage = responseMessage.getErrorMessage();
                    return false;
                }
            }
            else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Asks the server to back up the database to the drive in this.usbDrive. On HTTP 200 with
     * error id 0, the reply message holds UDbBackup JSON. Its file name and length become
     * backupFile, which is also appended to the drive's file list for showBackupResult.
     */
    private boolean postDbBackup(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            this.usbDrive.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(this.usbDrive, UUsbDrive.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Read timeout of 300,000 ms (5 minutes), the same as restore, leaving time for the
            // backup to finish.
            connection.setReadTimeout(300000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            }
            else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                this.errorMessage = "";
                UResponseMessage responseMessage = gson.fromJson(resultMessage, UResponseMessage.class);
                if (responseMessage.getErrorId() == 0)
                {
                    UDbBackup responseBackup = gson.fromJson(responseMessage.getErrorMessage(), UDbBackup.class);
                    // A message that parses to null leaves backupFile null. showBackupResult then
                    // fails on it and shows that exception's message.
                    if (responseBackup != null)
                    {
                        this.backupFile = new UFolderOrFile(responseBackup.getFilename(), responseBackup.getLength(), false);
                        this.usbDrive.addFile(this.backupFile);
                    }
                }
                else
                {
                    // A non-zero error id returns false with the server's message.
                    this.errorMessage = responseMessage.getErrorMessage();
                    return false;
                }
            }
            else
            {
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Creates a user group. It sends a request built from this.userGroup, with its member value
     * copied and, for privacy type 2003, the selected privacy groups. On HTTP 200 it copies the
     * new id back, adds the group to the cached user groups and registers it with
     * setPrivacyUserGroup. Nothing is written to the stored settings here.
     */
    private boolean postUserGroupAdd(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            UUserGroup userGroup2Add = new UUserGroup(this.userGroup);
            // The member value is set explicitly on the request object from the source group.
            userGroup2Add.setUserGroupValue(this.userGroup.getUserGroupValue());

            // Only privacy type 2003 sends the groups from getSelectedPrivacyUserGroups(true).
            if (userGroup2Add.getPrivacyTypeId() == 2003)
            {
                Gson gsonPug = new Gson();
                String jsonPug = gsonPug.toJson(this.userGroup.getSelectedPrivacyUserGroups(true));
                userGroup2Add.setPrivacyUserGroupsValue(jsonPug);
            }

            userGroup2Add.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(userGroup2Add, UUserGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                this.errorMessage = "";
                UUserGroup responseUserGroup = new Gson().fromJson(resultMessage, UUserGroup.class);
                // Only the id from the reply is applied; the id must be known before the group is
                // cached and registered below.
                this.userGroup.setUserGroupId(responseUserGroup.getUserGroupId());

                dbInfo.getUUser().loadUserGroups().add(this.userGroup);
                // Registering the group with setPrivacyUserGroup is mirrored on delete by
                // removePrivacyUserGroup.
                dbInfo.getUUser().setPrivacyUserGroup(this.userGroup);
            }
            else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Sends the pending category changes of a search item: its transaction id and the add, delete
     * and update lists. On HTTP 200 the reply must carry error id 0. The three lists are then set
     * to null on the item, so the same changes are not sent again.
     */
    private boolean postSearchItemUpdate(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // The three change lists are read from the item as they stand when the task runs.
            USearchItemUpdate uSearchItemUpdate = new USearchItemUpdate(
                    this.searchItem.getTransactionId(),
                    this.searchItem.getCats2add(),
                    this.searchItem.getCats2del(),
                    this.searchItem.getCats2upd()
            );
            uSearchItemUpdate.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(uSearchItemUpdate, USearchItemUpdate.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                UResponseMessage responseMessage = new Gson().fromJson(resultMessage, UResponseMessage.class);
                // A non-zero error id returns false at once and keeps the pending lists for
                // another try.
                if (responseMessage.getErrorId() != 0)
                {
                    this.errorMessage = responseMessage.getErrorMessage();
                    return false;
                }
                this.errorMessage = "";

                ArrayList<UCtv> ctv4Del = new ArrayList<>();
                StringBuilder sb2 = new StringBuilder();
                sb2.append(String.format("%c ", '\u00b7'));
                // Clearing happens only after the server accepted the change.
                this.searchItem.setCats2upd(null);
                this.searchItem.setCats2del(null);
                this.searchItem.setCats2add(null);
            }
            else
            {
                // Non-200: reply body becomes the error text and the pending lists are kept.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Updates a user group, building the request as postUserGroupAdd does. On HTTP 200 the cached
     * group is updated with updateUserGroup(true).
     */
    private boolean postUserGroupUpdate(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            UUserGroup userGroup2Upd = new UUserGroup(this.userGroup);
            userGroup2Upd.setUserGroupValue(this.userGroup.getUserGroupValue());

            // Privacy type 2003 sends the selected privacy groups, as on add.
            if (userGroup2Upd.getPrivacyTypeId() == 2003)
            {
                Gson gsonPug = new Gson();
                String jsonPug = gsonPug.toJson(this.userGroup.getSelectedPrivacyUserGroups(true));
                userGroup2Upd.setPrivacyUserGroupsValue(jsonPug);
            }

            userGroup2Upd.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(userGroup2Upd, UUserGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                // The reply must parse as UUserGroup; the parsed value itself is not used.
                UUserGroup responseCategoryGroup = new Gson().fromJson(resultMessage, UUserGroup.class);
                this.errorMessage = "";
                // updateUserGroup is called with true here and with false by the delete method.
                dbInfo.getUUser().updateUserGroup(this.userGroup, true);
            }
            else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Deletes a user group, sending only its id and the login. On HTTP 200 it updates the cache
     * with updateUserGroup(false) and removes the group from the privacy groups registered on add.
     */
    private boolean postUserGroupDelete(String urlString, DbInfo dbInfo)
    {
        String resultMessage = "";
        int responseCode;

        try
        {
            // A fresh object with only the id and login keeps other group fields out of the
            // request.
            UUserGroup userGroup2Del = new UUserGroup();
            userGroup2Del.setUserGroupId(this.userGroup.getUserGroupId());
            userGroup2Del.setLogin(this.login);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            String jsonString = gson.toJson(userGroup2Del, UUserGroup.class);

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.connect();

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonString.getBytes());
            os.flush();
            os.close();

            responseCode = connection.getResponseCode();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            InputStreamReader in;
            // A 200 reply comes from the input stream; other statuses from the error stream, or an
            // empty stream.
            if (responseCode == 200)
            {
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            } else
            {
                in = new InputStreamReader(connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), "UTF-8");
            }

            br = new BufferedReader(in);
            String line;
            while((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }

            br.close();

            resultMessage = sb.toString();

            connection.disconnect();

            if (responseCode == 200)
            {
                UUserGroup responseCategoryGroup = new Gson().fromJson(resultMessage, UUserGroup.class);
                this.errorMessage = "";
                dbInfo.getUUser().updateUserGroup(this.userGroup, false);
                // Undoes the setPrivacyUserGroup call made when the group was added.
                dbInfo.getUUser().removePrivacyUserGroup(this.userGroup);
            }
            else
            {
                // Non-200: reply body becomes the error text.
                this.errorMessage = resultMessage;
            }
        }
        catch (MalformedURLException e)
        {
            this.errorMessage = e.getMessage();
            return false;
        }
        catch (IOException e)
        {
            this.errorMessage = this.activity.getString("err_server_unavailable");
            return false;
        }

        return responseCode == 200;
    }

    /**
     * Only the last dot counts: "report.tar.gz" gives "report.tar", and a name starting with its
     * only dot, such as ".cfg", gives "". Paired with getExtension, the two parts always join back
     * to the input.
     */
    public static String stripExtension(String str)
    {
        // Get position of last '.'.
        int pos = str.lastIndexOf(".");
        // If there wasn't any '.' just return the string as is.
        if (pos == -1) return str;
        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * Returns the extension including its dot, from the last dot on: "a.b.pdf" gives ".pdf", and a
     * name without a dot gives "". saveStreamToFile inserts the " (n)" suffix between this and
     * stripExtension's result.
     */
    public static String getExtension(String fileName)
    {
        int pos = fileName.lastIndexOf(".");
        if (pos == -1)
        {
            return "";
        }
        return fileName.substring(pos);
    }

    /**
     * Two lowercase hex digits per byte, so a 16-byte MD5 digest becomes 32 characters. The %x
     * conversion prints a negative byte as its unsigned value: -1 gives "ff".
     */
    public static String toHex(final byte[] digest)
    {
        final StringBuilder buff = new StringBuilder(digest.length << 1);
        for (byte digestByte : digest) buff.append(String.format("%02x", digestByte));
        return buff.toString();
    }

    /**
     * Hashes a file's content with MD5, reading 4096 bytes at a time until read returns -1.
     * Returns "" if the MD5 algorithm is unavailable. I/O errors propagate to the caller.
     */
    public static String computeFileMd5(File file) throws IOException
    {
        String ret = "";

        try
        {
            InputStream is = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[4096];
            int bytesCount = 0;
            do
            {
                bytesCount = is.read(bytes, 0, bytes.length);
                if (bytesCount > 0) messageDigest.update(bytes, 0, bytesCount);
            }
            while (bytesCount > 0);

            ret = toHex(messageDigest.digest());
        }
        catch (NoSuchAlgorithmException e) { return ret; }

        return ret;
    }

    /**
     * Same MD5 loop as computeFileMd5, but reads through the activity's content resolver, so it
     * works for content Uris from the picker. The upload methods send this hash and uploadFileAdd
     * matches the server's reply against it.
     */
    public String computeUriMd5(Uri uri) throws IOException
    {
        String ret = "";

        try
        {
            InputStream is = activity.getContentResolver().openInputStream(uri);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[4096];
            int bytesCount = 0;
            do
            {
                bytesCount = is.read(bytes, 0, bytes.length);
                if (bytesCount > 0) messageDigest.update(bytes, 0, bytesCount);
            }
            while (bytesCount > 0);

            ret = toHex(messageDigest.digest());
        }
        catch (NoSuchAlgorithmException e) { return ret; }

        return ret;
    }

    /**
     * Writes a stream into a document tree chosen through the storage access framework. base is
     * the tree Uri string and srcFileAbsName supplies the name and mime type. A name already
     * present in the folder gets a " (n)" suffix. Failures never throw: they are logged, appended
     * to errors, and give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean saveStreamToFile(
            Context context,
            String base,
            String srcFileAbsName,
            InputStream inputStream,
            String newName,
            StringBuilder errors
    )
    {
        boolean ret = false;

        try
        {
            Uri tree = Uri.parse(base);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, tree);

            // Without write permission on the tree, the message names the folder by its decoded
            // last path segment, and nothing is created.
            if (!pickedDir.canWrite())
            {
                String folderName = tree.getLastPathSegment();
                errors.append(String.format("%s (%s)", this.activity.getString("error_permission_write"), Uri.decode(folderName)));
                return false;
            }

            File inputFile = new File(srcFileAbsName);
            String mimeType = MainActivity.getMimeType(inputFile.getName());
            String fileName = inputFile.getName();
            // An empty newName keeps the source name. downloadFile always passes "".
            if (!newName.isEmpty())
            {
                String oldName = inputFile.getName();
                String keepExtension = oldName.substring(oldName.lastIndexOf("."));
                fileName = String.format("%s%s", newName, keepExtension);
            }

            // findFile is called once per candidate name, so each collision costs one more lookup
            // in the folder.
            DocumentFile existsDirFile = pickedDir.findFile(fileName);
            if (existsDirFile != null)
            {
                // Numbers the name as "name (n).ext" until it is free in the folder
                int i = 0;
                String candidateName;
                do
                {
                    // Counts up from 1: if "scan.pdf" and "scan (1).pdf" exist, the new file
                    // becomes "scan (2).pdf".
                    candidateName = String.format(
                            "%s (%d)%s",
                            UbuntuConfigTask.stripExtension(fileName),
                            ++i,
                            UbuntuConfigTask.getExtension(fileName));
                }
                while (pickedDir.findFile(candidateName) != null);
                fileName = candidateName;
            }

            // The mime type is worked out from the original name, not from the numbered one.
            DocumentFile newFile = pickedDir.createFile(mimeType, fileName);

            InputStream is = inputStream;

            OutputStream os = context.getContentResolver().openOutputStream(newFile.getUri());

            // Buffer of 5,242,880 bytes (5 MiB), used for the read loop and the buffered input
            // stream.
            byte[] bytes = new byte[5242880];
            BufferedInputStream bis = new BufferedInputStream(is, bytes.length);

            int count;
            // Writes each chunk until read returns -1.
            while ((count = bis.read(bytes)) > 0)
            {
                os.write(bytes, 0, count);
            }

            bis.close();
            os.close();

            ret = true;
        }
        catch (Exception ex)
        {
            // Any failure, including a null folder, a refused createFile or a write error, ends
            // here with the file-save text and the exception's message.
            String errMsg = String.format("%s %s", this.activity.getString("error_file_save"), ex.getMessage());
            Log.e(LOG_TAG, errMsg);
            errors.append(errMsg);
        }

        return ret;
    }

    // Builds the API url from the public or the local address of the database
    private String buildUrl(boolean usePublicIp, String urlPattern, DbInfo dbInfo, String apiVersion)
    {
        String proto1 = "http://", proto2 = "https://";
        String appUrl = "";
        if (usePublicIp)
        {
            if (dbInfo.isHasSSL())
            {
                if (dbInfo.getIpPublic().isEmpty())
                {
                    appUrl = "";
                }
                else
                {
                    if (dbInfo.getIpPublic().startsWith("http"))
                    {
                        // Both protocol strings are cleared, so whichever one the format below
                        // uses adds nothing in front of the host.
                        proto1 = proto2 = "";
                    }
                    appUrl = String.format(
                            urlPattern,
                            proto2,
                            dbInfo.getIpPublic(),
                            dbInfo.getPort(),
                            apiVersion);
                }
            }
            else
            {
                if (dbInfo.getIpPublic().isEmpty())
                {
                    appUrl = "";
                }
                else
                {
                    if (dbInfo.getIpPublic().startsWith("http"))
                    {
                        proto1 = proto2 = "";
                    }
                    // The public host without SSL uses the http protocol string.
                    appUrl = String.format(
                            urlPattern,
                            proto1,
                            dbInfo.getIpPublic(),
                            dbInfo.getPort(),
                            apiVersion);
                }
            }
        }
        else
        {
            if (dbInfo.isHasSSL())
            {
                if (dbInfo.getIp().isEmpty())
                {
                    appUrl = "";
                }
                else
                {
                    if (dbInfo.getIp().startsWith("http"))
                    {
                        proto1 = proto2 = "";
                    }
                    // The local host with SSL uses the https protocol string.
                    appUrl = String.format(
                            urlPattern,
                            proto2,
                            dbInfo.getIp(),
                            dbInfo.getPort(),
                            apiVersion);
                }
            }
            else
            {
                if (dbInfo.getIp().isEmpty())
                {
                    appUrl = "";
                }
                else
                {
                    if (dbInfo.getIp().startsWith("http"))
                    {
                        proto1 = proto2 = "";
                    }
                    // The local host without SSL uses the http protocol string.
                    appUrl = String.format(
                            urlPattern,
                            proto1,
                            dbInfo.getIp(),
                            dbInfo.getPort(),
                            apiVersion);
                }
            }
        }

        return appUrl;
    }

    // Each request is tried on the local address first and on the public address if that fails
    protected Boolean runRequest(Void... voids)
    {
        boolean result = false;

        try
        {
            String urlString;
            String urlStringPublic;
            switch (this.configType)
            {
                case CATEGORY_ADD:
                    // Both URLs are built before any request; the public one is only used on
                    // retry.
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/category/add", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/category/add", this.dbInfo, "v1");
                    // A failed local attempt leaves its errorMessage in place, and the public
                    // attempt overwrites it only where that method sets one.
                    result = urlString.isEmpty() ? false : this.postCategoryAdd(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postCategoryAdd(urlStringPublic, this.dbInfo);
                    }
                    break;
                case CATEGORY_EDIT:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/category/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/category/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postCategoryUpdate(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postCategoryUpdate(urlStringPublic, this.dbInfo);
                    }
                    break;
                case CATEGORY_DELETE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/category/delete", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/category/delete", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postCategoryDelete(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postCategoryDelete(urlStringPublic, this.dbInfo);
                    }
                    break;
                case CATEGORY_GROUP_ADD:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/categorygroup/add", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/categorygroup/add", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postCategoryGroupAdd(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postCategoryGroupAdd(urlStringPublic, this.dbInfo);
                    }
                    break;
                case CATEGORY_GROUP_EDIT:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/categorygroup/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/categorygroup/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postCategoryGroupUpdate(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postCategoryGroupUpdate(urlStringPublic, this.dbInfo);
                    }
                    break;
                case CATEGORY_GROUP_DELETE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/categorygroup/delete", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/categorygroup/delete", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postCategoryGroupDelete(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postCategoryGroupDelete(urlStringPublic, this.dbInfo);
                    }
                    break;
                case USER_ADD:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/user/add", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/user/add", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postUserAdd(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postUserAdd(urlStringPublic, this.dbInfo);
                    }
                    break;
                case USER_EDIT:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/user/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/user/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postUserUpdate(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postUserUpdate(urlStringPublic, this.dbInfo);
                    }
                    break;
                case USER_DELETE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/user/delete", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/user/delete", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postUserDelete(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postUserDelete(urlStringPublic, this.dbInfo);
                    }
                    break;
                case USER_GROUP_ADD:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/usergroup/add", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/usergroup/add", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postUserGroupAdd(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postUserGroupAdd(urlStringPublic, this.dbInfo);
                    }
                    break;
                case USER_GROUP_EDIT:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/usergroup/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/usergroup/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postUserGroupUpdate(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postUserGroupUpdate(urlStringPublic, this.dbInfo);
                    }
                    break;
                case USER_GROUP_DELETE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/usergroup/delete", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/usergroup/delete", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postUserGroupDelete(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postUserGroupDelete(urlStringPublic, this.dbInfo);
                    }
                    break;
                case CATEGORY_SEARCH:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/search", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/search", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postSearch(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postSearch(urlStringPublic, this.dbInfo);
                    }
                    break;
                case FILE_DOWNLOAD_OPEN:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/file/download", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/file/download", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.downloadFile(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.downloadFile(urlStringPublic, this.dbInfo);
                    }
                    break;
                case FILE_DOWNLOAD_SAVE:
                    // Downloads each selected file in turn, with the same local-then-public retry
                    // per file, and stops at the first file that fails. The result is that of the
                    // last file attempted. Afterwards errorMessage is replaced by a summary of
                    // successes over total and the last file's local folder, so any download error
                    // text is lost.
                    int cntPrevious = 0;
                    String localFolderName = "";
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/file/download", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/file/download", this.dbInfo, "v1");
                    result = false;
                    for (UFile frFile : this.selectedFiles)
                    {
                        // downloadFile reads only this.file, so the loop points it at each element
                        // before calling it.
                        this.file = frFile;
                        localFolderName = this.file.getLocalFolder();
                        result = urlString.isEmpty() ? false : this.downloadFile(urlString, this.dbInfo);
                        if (!result && !urlStringPublic.isEmpty())
                        {
                            result = this.downloadFile(urlStringPublic, this.dbInfo);
                        }
                        if (result)
                        {
                            cntPrevious++;
                            // A single file leaves the bar indeterminate; only multi-file runs
                            // report a percentage.
                            if (this.selectedFiles.size() > 1)
                            {
                                // onPreExecute made the bar indeterminate. Changing it from this
                                // worker thread is not allowed, so the change is posted to the UI
                                // thread, and its errors are ignored.
                                if (this.progressBar.isIndeterminate())
                                {
                                    this.activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                progressBar.setIndeterminate(false);
                                            }
                                            catch (Exception ex) { }
                                        }
                                    });
                                }

                                // The percentage is truncated: 1 of 3 gives 33, 2 of 3 gives 66, 3
                                // of 3 gives 100.
                                publishProgress((int) (((float) cntPrevious / this.selectedFiles.size()) * 100.0f));
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    // The count shows as "done / total", for example "2 / 3" when the third file
                    // fails.
                    this.errorMessage = String.format(
                            activity.getString("file_copied2preview"),
                            String.format("%d / %d", cntPrevious, this.selectedFiles.size()),
                            localFolderName
                    );
                    break;
                // Deletes each selected file with the local-then-public retry per file, and keeps
                // going after a failure. Each file records whether it was deleted and, on failure,
                // the error text. The returned result is that of the last file only: with four
                // files where only the third fails, it is true.
                case FILE_DELETE:
                    int cntPrevious2 = 0;
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/file/delete", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/file/delete", this.dbInfo, "v1");
                    result = false;
                    for (UFile uFile : this.selectedFiles)
                    {
                        this.file = uFile;
                        // The old message is cleared before the attempt so a previous failure does
                        // not linger on a file that now succeeds.
                        this.file.setMessage("");
                        result = urlString.isEmpty() ? false : this.postFileDelete(urlString, this.dbInfo);
                        if (!result && !urlStringPublic.isEmpty())
                        {
                            result = this.postFileDelete(urlStringPublic, this.dbInfo);
                        }
                        if (result)
                        {
                            uFile.setMessage("");
                            uFile.setIsDeleted(true);
                            cntPrevious2++;
                        }
                        else
                        {
                            // The error text set by postFileDelete for this file is copied onto
                            // it, and the file is marked not deleted.
                            uFile.setMessage(this.errorMessage);
                            uFile.setIsDeleted(false);
                        }
                        if (this.selectedFiles.size() > 1)
                        {
                            if (this.progressBar.isIndeterminate())
                            {
                                this.activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            progressBar.setIndeterminate(false);
                                        }
                                        catch (Exception ex) { }
                                    }
                                });
                            }

                            // Only successes are counted, so with failures the bar stops below
                            // 100: three of four deleted gives 75.
                            publishProgress((int) (((float) cntPrevious2 / this.selectedFiles.size()) * 100.0f));
                        }
                    }
                    break;
                // The public retry passes true, which skips the wifi-name and validity check
                // inside updateFilePrivacy.
                case FILE_UPDATE_PRIVACY:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/file/updateprivacy", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/file/updateprivacy", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.updateFilePrivacy(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.updateFilePrivacy(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                case FILE_UPLOAD_NEW:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/file/add", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/file/add", this.dbInfo, "v1");
                    // The local attempt passes false and the public retry passes true, so only the
                    // retry bypasses the wifi-name check.
                    result = urlString.isEmpty() ? false : this.uploadNewFile(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.uploadNewFile(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                // The WS and DB updates use the same endpoint; uploadNewWsOrDb reads configType to
                // tell them apart in the form.
                case FILE_UPLOAD_NEW_WS:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.uploadNewWsOrDb(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.uploadNewWsOrDb(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                case FILE_UPLOAD_NEW_DB:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.uploadNewWsOrDb(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.uploadNewWsOrDb(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                case FILE_UPLOAD_ADD:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/file/add", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/file/add", this.dbInfo, "v1");
                    // Same order as the new upload: false on the local URL, true on the public
                    // retry.
                    result = urlString.isEmpty() ? false : this.uploadFileAdd(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.uploadFileAdd(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                // Reboot and shutdown differ only in the endpoint; postServerPower sends the same
                // body for both.
                case WS_REBOOT:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/reboot", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/reboot", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postServerPower(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postServerPower(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                case WS_SHUTDOWN:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/shutdown", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/shutdown", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postServerPower(urlString, this.dbInfo, false);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postServerPower(urlStringPublic, this.dbInfo, true);
                    }
                    break;
                case DB_NAME_UPDATE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/db/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/db/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postDbNameUpdate(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postDbNameUpdate(urlStringPublic, this.dbInfo);
                    }
                    break;
                case SEARCH_ITEM_CHANGE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/search/update", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/search/update", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postSearchItemUpdate(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postSearchItemUpdate(urlStringPublic, this.dbInfo);
                    }
                    break;
                case GET_USB_DRIVES:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/usb/drives", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/usb/drives", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postGetUsbDrives(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postGetUsbDrives(urlStringPublic, this.dbInfo);
                    }
                    break;
                case DB_BACKUP:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/db/backup", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/db/backup", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postDbBackup(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postDbBackup(urlStringPublic, this.dbInfo);
                    }
                    break;
                case DB_RESTORE:
                    urlString = this.buildUrl(false, "%s%s:%s/api/%s/db/restore", this.dbInfo, "v1");
                    urlStringPublic = this.buildUrl(true, "%s%s:%s/api/%s/db/restore", this.dbInfo, "v1");
                    result = urlString.isEmpty() ? false : this.postDbRestore(urlString, this.dbInfo);
                    if (!result && !urlStringPublic.isEmpty())
                    {
                        result = this.postDbRestore(urlStringPublic, this.dbInfo);
                    }
                    break;
                // Types not listed here return false without a request. handleResult then shows
                // errorMessage only if it is non-null.
                default:
                    result = false;
                    break;
            }
        }
        catch (Exception ex)
        {
            // Exceptions escaping a request method end here. The public retry for that type is
            // skipped and the exception message is shown by handleResult.
            this.errorMessage = ex.getMessage();
            result = false;
        }

        return result;
    }

    /**
     * Uses only the first published value. Nothing happens when no progress bar was given.
     */
    protected void updateProgressBar(Integer... intValues)
    {
        if (this.progressBar != null)
        {
            this.progressBar.setProgress(intValues[0]);
        }
    }

    /**
     * Runs on the UI thread before doInBackground. The bar starts indeterminate until a multi-file
     * loop switches it to a percentage.
     */
    @Override
    protected void onPreExecute()
    {
        if (this.progressBar != null)
        {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes successfully deleted files from the search result adapter, then removes groups left
     * empty and hides the search panel when no group remains. Group positions are those stored on
     * the files; they stay valid because groups are removed only after all files are processed.
     */
    private void removeDeletedFiles()
    {
        if (this.listView != null)
        {
            // The list view is expected to hold a SearchResultAdapter2; another adapter type
            // throws ClassCastException, which handleResult catches and shows.
            SearchResultAdapter2 adapter = (SearchResultAdapter2) this.listView.getExpandableListAdapter();
            HashSet<Integer> uniqueGps = new HashSet<>();
            ArrayList<Integer> removeGroupPositions = new ArrayList<>();
            for (UFile uf : this.selectedFiles)
            {
                if (uf.isDeleted())
                {
                    USearchItem usi = (USearchItem) adapter.getGroup(uf.getGroupPosition());

                    usi.removeFile(uf);

                    // A group counts as empty only after the removal above, so it is removed only
                    // when all its files were deleted.
                    if (usi.getFileListSize() == 0)
                    {
                        // The set stops a group from being queued twice when several of its files
                        // were deleted.
                        if (!uniqueGps.contains(uf.getGroupPosition()))
                        {
                            uniqueGps.add(uf.getGroupPosition());
                            removeGroupPositions.add(uf.getGroupPosition());
                        }
                    }
                }
            }
            // Removed from the highest position down so the lower positions stay valid
            if (removeGroupPositions.size() > 1) Collections.sort(removeGroupPositions, Collections.reverseOrder());
            for (Integer removeGroupPosition : removeGroupPositions)
            {
                // intValue selects ArrayList.remove(int index). Passing the Integer itself would
                // call remove(Object) and look for an equal element instead.
                adapter.getItems().remove(removeGroupPosition.intValue());
            }
            // One notification after all removals refreshes the list once.
            adapter.notifyDataSetChanged();

            if (this.searchPanel != null)
            {
                this.searchPanel.setVisibility((adapter.getGroupCount() > 0 ? View.VISIBLE : View.GONE));
            }
        }
    }

    /**
     * Refreshes the search list after files were added to a search item. It notifies the adapter,
     * then sets the search panel and the expand and collapse buttons by group count and by whether
     * a group is selected (selectedGroup of -1 means none). Any exception is ignored, so a missing
     * adapter or item leaves the view unchanged without a message.
     */
    private void refreshSearchView()
    {
        try
        {
            if (this.listView != null)
            {
                SearchResultAdapter2 adapter = (SearchResultAdapter2) this.listView.getExpandableListAdapter();
                USearchItem usi = (USearchItem) adapter.getGroup(this.searchPrivacy.getSearchItem().getGroupPosition());
                for (UFile file : usi.getFiles())
                {
                }

                adapter.notifyDataSetChanged();

                if (this.searchPanel != null)
                {
                    this.searchPanel.setVisibility((adapter.getGroupCount() > 0 ? View.VISIBLE : View.GONE));
                }
                if (this.collapseButton != null)
                {
                    // The collapse button shows only while a group is selected, and the expand
                    // button only while none is; exactly one of them is visible.
                    this.collapseButton.setVisibility((adapter.selectedGroup == -1 ? View.GONE : View.VISIBLE));
                }
                if (this.expandButton != null)
                {
                    this.expandButton.setVisibility((adapter.selectedGroup == -1 ? View.VISIBLE : View.GONE));
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * Clears the given layout and adds one view per drive through the activity. The views go into
     * this.listLayout, which is the layout handleResult passes in. Any exception is shown as a
     * message rather than rethrown.
     */
    private void showUsbDrives(LinearLayout listLayout, ArrayList<UUsbDrive> usbDrives)
    {
        try
        {
            listLayout.removeAllViews();

            for (UUsbDrive usbDrive : usbDrives)
            {
                this.activity.addUsbDriveView(
                        this.activity.configContext,
                        this.listLayout,
                        this.activity.configLayoutStyle,
                        this.activity.configCommonStyle,
                        this.activity.configItemStyle,
                        usbDrive
                );
            }
        }
        catch (Exception ex) { this.activity.showMessage(ex.getMessage()); }
    }

    /**
     * Shows the success text with the backup file's name. A null backupFile throws here and its
     * message is shown instead. The loop then walks the panels tagged with a drive and skips those
     * whose uuid differs, ignoring case.
     */
    private void showBackupResult(LinearLayout listLayout, UUsbDrive usbDrive, UFolderOrFile backupFile)
    {
        try
        {
            this.activity.showMessage(String.format("%s %s", this.activity.getString("ubuntu_database_backup_ok"), backupFile.getName()));
            for (int i = 0; i < listLayout.getChildCount(); i++)
            {
                LinearLayout usbDrivesPanel = (LinearLayout) listLayout.getChildAt(i);
                if (usbDrivesPanel.getTag(R.id.UBUNTU_USB_DRIVE_TAG) != null)
                {
                    UUsbDrive td = (UUsbDrive) usbDrivesPanel.getTag(R.id.UBUNTU_USB_DRIVE_TAG);
                    if (!td.getUuid().equalsIgnoreCase(usbDrive.getUuid())) continue;
                }
            }
        }
        catch (Exception ex) { this.activity.showMessage(ex.getMessage()); }
    }

    /**
     * Runs on the UI thread. It resets and hides the progress bar, then on success refreshes
     * MainActivity's upload JSON, updates views for the request type and dismisses the dialog. On
     * failure it shows errorMessage when it is non-null and leaves the dialog open. Any exception
     * in the handling is shown as a message.
     */
    protected void handleResult(Boolean result)
    {
        try
        {
            if (this.progressBar != null)
            {
                // The bar is reset to 0 before hiding, so the next run starts from an empty bar.
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }

            if (result)
            {
                // Every successful type refreshes the static upload JSON from dbInfo, including
                // those that did not change it.
                MainActivity.ubuntuDbInfoJson = this.dbInfo.toUploadJson();
                switch (this.configType)
                {
                    case CATEGORY_ADD:
                        // onUbuntuConfigChanged is called before the view work in every branch
                        // that calls it.
                        if (this.activity != null)
                        {
                            this.activity.onUbuntuConfigChanged();
                        }
                        // The same visibility rule as postCategoryAdd is applied again to choose
                        // the view change, so the view matches what was cached.
                        boolean inPrivacyUserGroup = false;

                        if (this.category.getPrivacyTypeId() == 2003)
                        {
                            for (UUserGroup ug : this.category.getPrivacyUserGroups())
                            {
                                if (ug.containsUser((this.dbInfo.getUUser().getId())))
                                {
                                    inPrivacyUserGroup = true;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            inPrivacyUserGroup = true;
                        }

                        if (inPrivacyUserGroup)
                        {
                            this.activity.addCategoryView(
                                    this.activity.configContext,
                                    this.listLayout,
                                    this.activity.configLayoutStyle,
                                    this.activity.configCommonStyle,
                                    this.activity.configGroupStyle,
                                    true,
                                    this.category,
                                    null,
                                    UbuntuConfigType.ADD,
                                    null,
                                    null
                            );
                        }
                        else
                        {
                            // A category the current user cannot see is passed to
                            // updateCategoryView with false instead of getting a new view.
                            this.activity.updateCategoryView(this.listLayout, this.category, false);
                        }
                        break;
                    case CATEGORY_EDIT:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateCategoryView(this.listLayout, this.category, true);
                        break;
                    case CATEGORY_DELETE:
                        this.activity.updateCategoryView(this.listLayout, this.category, false);
                        this.activity.onUbuntuConfigChanged();
                        break;
                    case CATEGORY_GROUP_ADD:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();

                        LinearLayout categoriesContainerLayout = null;
                        // The layout two levels above listLayout must be a LinearLayout; its tag,
                        // if set, gives the categories container for the new group view.
                        LinearLayout scrollLayout = (LinearLayout) this.listLayout.getParent().getParent();
                        if (scrollLayout != null)
                        {
                            if (scrollLayout.getTag(R.id.UBUNTU_CATEGORIES_LAYOUT_TAG) != null)
                            {
                                categoriesContainerLayout = (LinearLayout) scrollLayout.getTag(R.id.UBUNTU_CATEGORIES_LAYOUT_TAG);
                            }
                        }

                        LinearLayout categoryListLayout = this.activity.addCategoryGroupView(
                                this.activity.configContext,
                                this.listLayout,
                                null,
                                this.activity.configLayoutStyle,
                                this.activity.configCommonStyle,
                                this.activity.configGroupStyle,
                                this.dbInfo,
                                0,
                                this.categoryGroup,
                                categoriesContainerLayout,
                                UbuntuConfigType.ADD
                        );
                        // When a layout was created, its parent is asked to give it focus.
                        if (categoryListLayout != null)
                        {
                            ViewParent parent = categoryListLayout.getParent();
                            parent.requestChildFocus(categoryListLayout, categoryListLayout);
                        }
                        break;
                    case CATEGORY_GROUP_EDIT:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateCategoryGroupView(this.listLayout, this.categoryGroup, true);
                        break;
                    case CATEGORY_GROUP_DELETE:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateCategoryGroupView(this.listLayout, this.categoryGroup, false);
                        break;
                    case USER_ADD:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.addUserView(
                                this.activity.configContext,
                                this.listLayout,
                                this.activity.configLayoutStyle,
                                this.activity.configCommonStyle,
                                this.activity.configItemStyle,
                                true,
                                false,
                                this.user,
                                null
                        );
                        // The invite is sent only after the user view is added, and only if
                        // postUserAdd built a body.
                        if (this.inviteBody != null)
                        {
                            this.activity.sendInvite(this.inviteSubject, this.inviteBody);
                        }
                        break;
                    case USER_EDIT:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateUserView(this.listLayout, this.user, true);
                        break;
                    case USER_DELETE:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateUserView(this.listLayout, this.user, false);
                        break;
                    case USER_GROUP_ADD:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.addUserGroupView(
                                this.activity.configContext,
                                this.listLayout,
                                this.activity.configLayoutStyle,
                                this.activity.configCommonStyle,
                                this.activity.configGroupStyle,
                                this.userGroup,
                                false,
                                null
                        );
                        break;
                    case USER_GROUP_EDIT:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateUserGroupView(this.listLayout, this.userGroup, true);
                        break;
                    case USER_GROUP_DELETE:
                        if (this.activity != null)
                            this.activity.onUbuntuConfigChanged();
                        this.activity.updateUserGroupView(this.listLayout, this.userGroup, false);
                        break;
                    case CATEGORY_SEARCH:
                        // Without a list view the search results are kept in searchItems but not
                        // shown.
                        if (this.listView != null)
                        {
                            try
                            {
                                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
                                        this.activity.configContext,
                                        android.R.style.Theme_Material_Light_Dialog_Alert
                                );
                                // The new adapter reuses the listeners of the current one, so the
                                // list view must already have a SearchResultAdapter2.
                                SearchResultAdapter2 categoryGroupsAdapter = new SearchResultAdapter2(
                                        contextThemeWrapper,
                                        PreviewOverlay.getPreviewListViewThumbnailWidth(),
                                        this.dbInfo,
                                        ((SearchResultAdapter2) this.listView.getExpandableListAdapter()).getSelectionListener(),
                                        ((SearchResultAdapter2) this.listView.getExpandableListAdapter()).getItemClickListener(),
                                        this.searchItems
                                );
                                // The adapter is replaced rather than updated, so each search
                                // shows only its own items.
                                this.listView.setAdapter(categoryGroupsAdapter);
                                this.listView.setBackgroundColor(Color.WHITE);
                                // Single choice mode lets only one row be checked at a time.
                                this.listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

                                // Invalidating forces the list to rebuild from the new adapter.
                                categoryGroupsAdapter.notifyDataSetInvalidated();

                                if (this.searchPanel != null)
                                {
                                    if (categoryGroupsAdapter.getGroupCount() > 0)
                                    {
                                        this.searchPanel.setVisibility(View.VISIBLE);
                                        // Resets the panel's controls for a fresh result: every
                                        // image button gets the expand icon and every checkbox is
                                        // unchecked.
                                        for (int i = 0; i < this.searchPanel.getChildCount(); i++)
                                        {
                                            View spc = this.searchPanel.getChildAt(i);
                                            if (spc instanceof ImageButton)
                                            {
                                                ((ImageButton) spc).setImageResource(R.drawable.ic_expand_more_black_24dp);
                                            }
                                            else if (spc instanceof CheckBox)
                                            {
                                                ((CheckBox) spc).setChecked(false);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // An empty result hides the panel instead of showing an
                                        // empty list.
                                        this.searchPanel.setVisibility(View.GONE);
                                    }
                                }

                                if (this.collapseButton != null)
                                {
                                    this.collapseButton.setVisibility((categoryGroupsAdapter.selectedGroup == -1 ? View.GONE : View.VISIBLE));
                                }
                                if (this.expandButton != null)
                                {
                                    this.expandButton.setVisibility((categoryGroupsAdapter.selectedGroup == -1 ? View.VISIBLE : View.GONE));
                                }
                            }
                            catch (Exception ex)
                            {
                                // A failure building the result view hides the panel and shows the
                                // message. The dialog is still dismissed, because the request
                                // itself succeeded.
                                this.errorMessage = ex.getMessage();
                                if (this.searchPanel != null)
                                {
                                    this.searchPanel.setVisibility(View.GONE);
                                }
                                if (this.activity != null)
                                {
                                    this.activity.showMessage(this.errorMessage);
                                }
                            }
                        }
                        break;
                    case FILE_DOWNLOAD_OPEN:
                        // Opens the path that downloadFile wrote in its local-folder branch, built
                        // from the same folder, separator and name.
                        this.activity.openFile(String.format("%s%s%s", this.file.getLocalFolder(), File.separator, this.file.getName()));
                        break;
                    case FILE_DOWNLOAD_SAVE:
                        try
                        {
                            // On success errorMessage holds the summary built by the save loop, so
                            // it is shown as a normal message.
                            this.activity.showMessage(this.errorMessage);
                        }
                        catch (Exception e)
                        {
                            this.activity.showMessage(e.getMessage());
                        }
                        break;
                    case FILE_DELETE:
                        this.activity.onUbuntuConfigChanged();
                        // Runs after the config-change call; removeDeletedFiles relies on the
                        // isDeleted flags set during the loop.
                        this.removeDeletedFiles();
                        break;
                    case FILE_UPDATE_PRIVACY:
                        if (this.activity != null) this.activity.onUbuntuConfigChanged();
                        break;
                    case FILE_UPLOAD_NEW:
                        if (this.activity != null) this.activity.onUbuntuConfigChanged();
                        break;
                    case FILE_UPLOAD_NEW_WS:
                        // The WS upload shows the server's success message kept by
                        // uploadNewWsOrDb.
                        if (this.activity != null) this.activity.showMessage(this.errorMessage);
                        break;
                    case FILE_UPLOAD_NEW_DB:
                        if (this.activity != null) this.activity.onUbuntuConfigChanged();
                        break;
                    case WS_REBOOT:
                        // The power requests show the message the server returned with error id 0.
                        if (this.activity != null) this.activity.showMessage(this.errorMessage);
                        break;
                    case WS_SHUTDOWN:
                        if (this.activity != null) this.activity.showMessage(this.errorMessage);
                        break;
                    case FILE_UPLOAD_ADD:
                        // The refresh runs before the config-change call.
                        this.refreshSearchView();
                        if (this.activity != null) this.activity.onUbuntuConfigChanged();
                        break;
                    case DB_NAME_UPDATE:
                        if (this.activity != null) this.activity.onUbuntuConfigChanged();
                        // Shows the name the server returned, which postDbNameUpdate stored in
                        // dbInfo.
                        this.activity.updateDbNameView(this.listLayout, this.dbInfo.getDbName());
                        break;
                    case SEARCH_ITEM_CHANGE:
                        // The config-change call here runs only when a list view exists, and its
                        // exceptions are ignored.
                        if (this.listView != null)
                        {
                            try
                            {
                                if (this.activity != null) this.activity.onUbuntuConfigChanged();
                            }
                            catch (Exception ex) { }
                        }
                        break;
                    case GET_USB_DRIVES:
                        // Drives come from postGetUsbDrives; the layout's previous views are
                        // cleared first.
                        this.showUsbDrives(this.listLayout, this.usbDrives);
                        break;
                    case DB_BACKUP:
                        this.showBackupResult(this.listLayout, this.usbDrive, this.backupFile);
                        break;
                    default:
                        break;
                }

                // Reached only after a successful request; failed requests leave the dialog open.
                if (this.dialog != null)
                {
                    this.dialog.dismiss();
                }
            } else {
                // Both cases behave the same. For FILE_DELETE, removeDeletedFiles is not called on
                // this path, so files deleted before a failing last file keep their rows here.
                switch (this.configType) {
                    case FILE_DELETE:
                        if (this.errorMessage != null && this.activity != null) this.activity.showMessage(this.errorMessage);
                        break;
                    default:
                        if (this.errorMessage != null && this.activity != null) this.activity.showMessage(this.errorMessage);
                        break;
                }
            }
        }
        catch (Exception e) { this.activity.showMessage(e.getMessage()); }

    }
}
