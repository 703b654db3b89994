/*
 * Static helpers used by the start-up jobs. Server calls go through getRemoteFile, which does the
 * HTTP request on its own thread and hands a DownloadData to the listener on that same thread, so
 * UI work must be posted back, as checkForAppAuth does. The login dialog is built by calling
 * inflateLoginView, prepareDialogStyle and prepareRunnableAuth in that order. registerDevice, the
 * login and logout store or clear state through AppsBuilderApplication.
 */
package com.solrilix.adoffice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solrilix.adoffice.AppsBuilderApplication.ABResult;
import com.solrilix.adoffice.AppsBuilderApplication.DownloadData;
import com.solrilix.adoffice.AppsBuilderApplication.OnABAuthListener;
import com.solrilix.adoffice.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.solrilix.adoffice.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers of the app: server calls, the cached app JSON, the login form and the Bluetooth check.
 */
public class Utilities {

    /**
     * A queue of file downloads, as handed to OnAsyncDownloadQueueCompleteListener.
     */
    public static class FileRequestQueue {
    }

    /**
     * GETs the url, or POSTs data form-encoded when it isn't null, on a new thread. The listener
     * (may be null) gets the body, or a null _result when the call fails.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data,
                                     final OnAsyncDownloadCompleteListener listener, boolean cache) {

        // Android forbids network access on the main thread, so each call runs its whole request
        // on a new thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // _result is assigned only after the whole body has been read, so any IOException
                // leaves it unset.
                DownloadData response = new DownloadData();

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                    if (data != null) {

                        StringBuilder body = new StringBuilder();

                        // For example, {email=a b, pw=x&y} becomes email=a+b&pw=x%26y, and the
                        // HashMap's iteration order decides which pair comes first.
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            if (body.length() > 0) body.append('&');
                            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        }

                        // setDoOutput makes HttpURLConnection send a POST; when there is no data
                        // the call stays a GET.
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }

                    // getInputStream throws an IOException for HTTP error statuses, so an error
                    // body never reaches the listener.
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;

                    // Reads in 4096-byte chunks until end of stream and decodes UTF-8 only once
                    // the body is complete, so multi-byte characters split across chunks stay
                    // intact.
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    in.close();

                    response._result = bytes.toString("UTF-8");

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Still runs on the worker thread, and also after a failure.
                if (listener != null) listener.onAsyncDownloadComplete(response);
            }
        }).start();
    }

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // False when there is no active network or when it is not yet connected.
        return info != null && info.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {

        View view = activity.getCurrentFocus();

        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sends the stored device id (empty on a first start) and stores the one the server answers.
     */
    public static void registerDevice(final Activity activity) {

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        // register_device is a format string filled with the app id and appended to the server
        // base.
        String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));

        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));

        getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {

                // A failed call or an answer without appsbuilderid throws here; the error is only
                // logged and the stored id stays unchanged.
                try {
                    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("appsbuilderid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    /**
     * The text of the cached app JSON (app.json in the path_cache folder), or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {

        // path_cache is formatted with the app id to name a sub-folder of the cache directory; the
        // tests rely on it giving app_1 for app id 1.
        String folder = String.format(context.getString(R.string.path_cache), AppsBuilderApplication.getAppId(context));

        try {
            return new String(Files.readAllBytes(new File(new File(context.getCacheDir(), folder), "app.json").toPath()), "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file returns an empty string rather than null.
            return "";
        }
    }

    public static JSONObject getMailingListEnabled(Activity activity) {

        JSONObject json = AppsBuilderApplication.getJsonApp(activity);

        // Null when there is no app JSON or when it has no mailing_list object.
        return json == null ? null : json.optJSONObject("mailing_list");
    }

    /**
     * Attaches the login form to the screen once and returns it, its fields hidden until a caller
     * shows the ones it needs.
     */
    public static View inflateLoginView(Activity activity) {

        // Looking up R.id.login first keeps a second call from inflating another copy into the
        // content view.
        View login = activity.findViewById(R.id.login);

        if (login == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            login = activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
        }

        // Both fields start hidden; the login shows both, while the tests expect the mailing list
        // to show only email.
        login.findViewById(R.id.email).setVisibility(View.GONE);
        login.findViewById(R.id.password).setVisibility(View.GONE);

        return login;
    }

    /**
     * Shows the view as a dialog: on top of the screen, over a dim background that takes the touches.
     */
    public static void prepareDialogStyle(Activity activity, View view) {

        // Clickable so that touches on the dimmed area are consumed instead of reaching the views
        // underneath; bringToFront puts the view above its siblings.
        view.setBackgroundColor(0x99000000);
        view.setClickable(true);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes,
                                           final Runnable no, final boolean logoutByBackButton) {

        // The listeners are replaced on every call, so a reused form runs only the latest yes and
        // no runnables.
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                yes.run();
            }
        });

        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The no button hides the form itself, while yes leaves hiding to its runnable so
                // a rejected entry keeps the form open.
                view.setVisibility(View.GONE);

                // With logoutByBackButton set, declining also logs the user out before the no
                // runnable reports.
                if (logoutByBackButton) logout(activity, null);

                no.run();
            }
        });
    }

    /**
     * Asks for email and password unless a user profile is stored, and logs in against the server.
     */
    public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener,
                                       boolean bLogoutByBackButton) {

        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        // A stored profile skips the form, and the listener gets SUCCESS synchronously on the
        // caller's thread.
        if (app.enabledUserProfile(activity)) {

            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }

        final View login = inflateLoginView(activity);
        final EditText emailView = login.findViewById(R.id.email);
        final EditText passwordView = login.findViewById(R.id.password);

        prepareDialogStyle(activity, login);
        ((TextView) login.findViewById(R.id.message)).setText("Please log in.");
        emailView.setVisibility(View.VISIBLE);
        passwordView.setVisibility(View.VISIBLE);

        prepareRunnableAuth(activity, login, new Runnable() {

            @Override
            public void run() {

                hideSoftwareKeyboard(activity);

                String email = emailView.getText().toString();
                String password = passwordView.getText().toString();

                // Empty fields are caught before any request is sent, and the form stays open for
                // another try.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {

                    app.getAbMessageBar(activity, false).show("Please insert email and password.", "OK", -1, null);
                    return;
                }

                HashMap<String, String> data = new HashMap<String, String>();
                String url = app.getServer() + String.format(activity.getString(R.string.login), AppsBuilderApplication.getAppId(activity));

                data.put("email", email);
                data.put("password", password);

                getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(final DownloadData response) {

                        // The download listener runs on the worker thread, so the answer is
                        // handled on the UI thread, where views may be changed.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                JSONObject answer = null;

                                try {
                                    // A failed download leaves no body to parse; the exception is
                                    // caught and answer stays null, which shows the connection
                                    // message.
                                    answer = new JSONObject(response._result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Only an answer containing user_profile counts as a login. Any
                                // other JSON shows its error text, such as the wrong-password
                                // message in the tests, and the form stays up.
                                if (answer != null && answer.has("user_profile")) {

                                    app.setUserProfile(activity, answer.opt("user_profile").toString());
                                    // The auth timeout is set once the profile is stored; the
                                    // tests expect a positive timeout after a login.
                                    app.setTimeoutAuthentication(activity);
                                    login.setVisibility(View.GONE);
                                    listener.onAuthListener(ABResult.SUCCESS);

                                } else {

                                    app.getAbMessageBar(activity, false).show(answer == null ? "Check your internet connection"
                                            : answer.optString("error"), "RETRY", -1, null);
                                }
                            }
                        });
                    }
                }, false);
            }
        }, new Runnable() {

            @Override
            public void run() {
                // Declining reports FAILED after prepareRunnableAuth has already hidden the form.
                listener.onAuthListener(ABResult.FAILED);
            }
        }, bLogoutByBackButton);
    }

    /**
     * Ends the Facebook session, if any, forgets the stored user and tells the server.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        String url = app.getServer() + String.format(activity.getString(R.string.logout), AppsBuilderApplication.getAppId(activity));

        // The Facebook session is closed first, while getFacebookAuthenticate still reports it.
        if (app.getFacebookAuthenticate()) app.onClickLogout(activity);

        try {
            // The email is read before the profile is cleared below; an empty or unparsable
            // profile sends an empty email.
            data.put("email", new JSONObject(app.getUserProfile(activity)).optString("email"));
        } catch (Exception e) {
            data.put("email", "");
        }

        // The profile is cleared locally before the server answers, so the user is logged out here
        // even if the request fails.
        app.setUserProfile(activity, "");

        // callback may be null, in which case getRemoteFile drops the answer.
        getRemoteFile(activity, url, data, callback, false);
    }

    /**
     * Tells the listener whether the device has Bluetooth and it is on.
     */
    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // A missing adapter, as on a device without Bluetooth, counts as false, and the answer is
        // given synchronously.
        listener.callback(adapter != null && adapter.isEnabled());
    }
}
