/*
 * Acts as the app-wide hub: it keeps process-wide state in static fields and stores persistent
 * settings as keys in the one SharedPreferences file named by AB_SHARED_PREFERENCES. The static
 * state covers the parsed app configuration, app id, demo flag, image request queue and loader,
 * and location client. Startup goes through init, which picks PUSH, DEMO or RELEASE and reports it
 * to a callback. getJsonApp loads the configuration tree lazily, and callers reach into it with
 * lists of indices into nested "categories"/"child" arrays. The optional startup steps (auth
 * check, mailing list prompt, promo popup, beacon sync) each end by calling their listener, in
 * most paths with SUCCESS even when skipped or failing. Facebook login stores the activity and
 * listener in fields that the session status callback later uses.
 */
package com.solrilix.adoffice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.solrilix.adoffice.Other.MessageBar;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Implements Session.StatusCallback so the Facebook session reports its state changes to call,
 * which hands them to facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    private static final String TAG = "AppsBuilderApplication";
    /**
     * Nothing in this class assigns it; getGoogleServicesLocationClient returns whatever it holds
     * after asking AppsBuilderExtra to set up location retrieval.
     */
    public static LocationClient mLocationClient;
    /**
     * Set by init from R.string.demo; getServer and init's DEMO/RELEASE choice depend on it.
     */
    private static boolean demo = false;
    /**
     * The cache, loader and queue are created lazily once per process and, being static, are
     * shared by every activity.
     */
    private static ImageLoader mImageLoader;
    private static ImageLoader.ImageCache mImageCache;
    private static RequestQueue requestImgQueue;
    private static WebView advWebView;
    public static final String AB_SERVICES = "com.solrilix.adoffice.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "com.solrilix.adoffice.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.solrilix.adoffice.intent.action.broadcast";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_SHARED_PREFERENCES = "com.solrilix.adoffice.AB_SHARED_PREFERENCES";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.solrilix.adoffice.PUSH_INTENT";
    /**
     * Passed to the BitmapLruImageCache constructor; 1024 * 1024 * 4 is 4,194,304.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;
    /**
     * In-memory copy of the app configuration. It stays null until getJsonApp or setJsonApp fills
     * it, and the persisted copy lives under the "json" key.
     */
    private static JSONObject jsonApp;
    /**
     * Zero means not yet set, which makes getAppId parse R.string.app_id.
     */
    private static int APP_ID;
    /**
     * The layout and landscape flags are instance fields that init resets to false.
     */
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;
    /**
     * Holds the last object returned by getFeed; each call replaces it.
     */
    private JSONObject feeds;
    private boolean gpsEnabled;
    private FFmpegMediaPlayer player;
    /**
     * Cached base URL; see getServer for when it is replaced.
     */
    private String server;
    public static final int MENU_LOGOUT = 0x00FFFFF1;
    public static final int MENU_PROFILE = 0x00FFFFF2;

    @Override
    public void onCreate() {
        super.onCreate();
        registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context context) {
        getParseInfo(context);
    }

    /**
     * init the app
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener callback) {

        // A launch carrying the push extra reports only PUSH and skips all setup below. The demo
        // flag, server and app id therefore keep whatever values this process already had, which
        // are the static defaults on a fresh process.
        if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {

            callback.callback(ABMode.PUSH);

        } else {

            //disable tab layout by default
            setAppLayoutTab(false);

            //disable fixed menu by default
            setAppLayoutFixedMenu(false);

            //disable slide by default
            setAppLayoutTabSlide(false);

            // Each non-push init resets all four layout flags, so they reflect only values set
            // after the latest init.
            setNoLandscape(false);

            // Demo mode is on only when the resource is exactly "1"; any other text means release.
            // This must run before the isDemoApp branch below and before any getServer call, whose
            // result depends on it.
            setAppDemo(getString(R.string.demo).equals("1"));

            // Passing null resets the server to R.string.baseurl and persists that, replacing any
            // server stored earlier.
            setServer(activity, null);

            // GPS follows the same rule: enabled only for the exact string "1".
            setGpsEnabled(getString(R.string.gps).equals("1"));

            AppsBuilderExtra extra = new AppsBuilderExtra();

            extra.initUserLocationRetrieve(activity, this);

            Utilities.registerDevice(activity);

            // Every non-push launch turns the Bluetooth notification preference back on,
            // overriding an earlier disable.
            enableBluetoothNotification(getApplicationContext(), true);

            if (isDemoApp()) {

                callback.callback(ABMode.DEMO);

            } else {

                // Release fixes the app id from the resource. parseInt throws
                // NumberFormatException on non-numeric text, and RELEASE is then never reported.
                // In DEMO the id is left to getAppId's lazy parse.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));

                callback.callback(ABMode.RELEASE);

            }
        }
    }

    /**
     * True only when the config has a "beacons" key holding a non-empty array; for example,
     * "beacons": [] gives false.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean beacons = false;

        if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {
            JSONArray b = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");

            if (b.length() > 0) beacons = true;
        }
        return beacons;
    }

    /**
     * The MessageBar obtained for the activity is initialised on every call, so it is configured
     * for the tutorial flag given this time.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean isTutorial) {
        MessageBar abMessageBar = MessageBar.getInstance(activity);
        abMessageBar.init(activity, isTutorial);
        return abMessageBar;
    }

    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean set) {
        demo = set;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Built once per process using the first caller's activity. The second argument is the
     * R.string.path_cache format with the app id substituted and "/images" appended. Later callers
     * get the same queue.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null)
            requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");

        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {

        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * On first use this creates the memory cache and a loader backed by the shared request queue;
     * later calls return that same loader.
     */
    public static ImageLoader getImageLoader(Activity activity) {

        if (mImageLoader == null) {

            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);

            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }

        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * commit runs after each put and writes synchronously: the first writes the enabled flag, the
     * second the home flag. Both read back as false until set.
     */
    public void setButtonLogout(Context context, boolean enabled, boolean onHome) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", onHome).commit();
    }

    public boolean getButtonLogoutEnabled(Context context) {
        return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getBoolean("auth_buttonMenuLogoutHome", false);
    }


    public void enableBluetoothNotification(Context context, boolean enable) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
    }

    /**
     * Reads false until enableBluetoothNotification has stored a value; init stores true on each
     * non-push launch.
     */
    public boolean isEnabledBluetoothNotification(Context context) {

        return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getBoolean("enabled_bluetooth_notification", false);
    }


    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean layoutFixedMenu) {
        this.isLayoutFixedMenu = layoutFixedMenu;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean layoutTab) {
        this.isLayoutTab = layoutTab;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean layoutTabSlide) {
        this.isLayoutTabSlide = layoutTabSlide;
    }

    /**
     * Stores the three values as one JSON string under "urbanairship". A null argument leaves its
     * key out, because JSONObject.put with a null value removes that name.
     */
    public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {

        JSONObject infos;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (gcmSender == null && appKey == null && appSecret == null) {

            editor.remove("urbanairship").commit();
        }

        infos = new JSONObject();
        try {
            infos.put("gcm_sender", gcmSender);
            infos.put("app_key", appKey);
            infos.put("app_secret", appSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * Returns an empty object when nothing is stored and null when the stored text fails to parse.
     */
    public JSONObject getUrbanairshipInfo(Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject result = null;

        try {
            result = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * If both are null the entry is removed. If only one is null, the stored object lacks that
     * key.
     */
    public static void setParseInfo(Context context, String applicationId, String clientKey) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (applicationId == null && clientKey == null) {

            editor.remove("parse").commit();

        } else {

            JSONObject infos = new JSONObject();

            try {
                infos.put("application_id", applicationId);
                infos.put("client_key", clientKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            editor.putString("parse", infos.toString()).commit();
        }
    }

    /**
     * When the stored text fails to parse, the empty object created first is returned, so this
     * method does not return null.
     */
    public JSONObject getParseInfo(Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject result = new JSONObject();

        try {
            result = new JSONObject(settings.getString("parse", "{}"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Stores the current wall-clock time in epoch milliseconds, not a duration.
     * getTimeoutAuthentication returns -1 until this has run.
     */
    public void setTimeoutAuthentication(Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {

        return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1);
    }

    /**
     * Reading the flag also clears it. So true comes back only on the first call after install or
     * after the preferences are cleared, and false on every later call, even within the same run.
     */
    public boolean isFirstStart(Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);

        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }

        return firstStart;
    }

    public static void setAppsBuilderId(Context context, String abId) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    /**
     * Returns an empty string when no id was ever stored.
     */
    public static String getAppsBuilderId(Context context) {

        return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getString("appsbuilderid", "");
    }

    /**
     * Sets the shared static id; once it is nonzero, getAppId returns it without reading the
     * resource.
     */
    public void setAppId(Activity activity, int id) {
        APP_ID = id;
    }

    /**
     * A null or empty argument falls back to R.string.baseurl. The chosen value is cached in the
     * field and persisted under "server".
     */
    public void setServer(Activity activity, String server) {

        if (server != null && !TextUtils.isEmpty(server)) {

            this.server = server;

        } else {

            this.server = activity.getString(R.string.baseurl);
        }

        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Outside demo mode the field is overwritten with R.string.baseurl on every call, so a server
     * given to setServer lasts only in demo mode. In demo mode the cached field wins. When that
     * field is null, the persisted "server" value is used, falling back to baseurl.
     */
    public String getServer() {

        if (!isDemoApp()) {

            server = getString(R.string.baseurl);

        } else if (server == null) {

            SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

            server = settings.getString("server", getString(R.string.baseurl));
        }

        return server;
    }

    /**
     * @return the app_id
     */
    public static int getAppId(Context context) {
        // Zero counts as unset, so the resource is parsed on each call until a nonzero id is
        // stored. For example, app_id "42" makes the first call store and return 42. Non-numeric
        // text throws NumberFormatException.
        if (APP_ID == 0) APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        return APP_ID;
    }

    /**
     * Register the current feed
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {

        // The key is the current time in milliseconds as text. The caller must keep it and pass it
        // to getFeed to read the feed back. A failure while writing is printed and the key is
        // still returned.
        String key = String.valueOf(System.currentTimeMillis());

        try {
            activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                    edit().putString(key, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Reading a feed also deletes it, so each key can be read only once. If the key holds no text
     * that parses, the method returns null.
     */
    public JSONObject getFeed(Activity activity, String key) {

        // A missing key yields the empty default, which fails to parse, so the result is null.
        // Whatever is returned is also kept in the feeds field.
        String sFeeds;

        sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getString(key, "");
        activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                edit().remove(key).commit();

        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
            feeds = null;
        }

        return feeds;
    }

    /**
     * Null is ignored, so this cannot clear the cache. Otherwise the object becomes the in-memory
     * config and its text is persisted under "json", where getJsonApp looks first in a new
     * process.
     */
    public static void setJsonApp(Context context, JSONObject json) {

        if (json == null) return;

        jsonApp = json;

        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("json", json.toString()).commit();
    }

    /**
     * Lookup order is the static cache, then the "json" preference, then
     * Utilities.getCacheJsonFile when that preference is empty. If parsing fails the cache stays
     * null, null is returned, and the next call retries the whole lookup.
     */
    public static JSONObject getJsonApp(Context context) {

        if (jsonApp == null) {

            String sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                    .getString("json", "");

            if (TextUtils.isEmpty(sInfos)) {

                sInfos = Utilities.getCacheJsonFile(context);
            }

            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Writing back copies a config read from the cache file into preferences. setJsonApp
            // skips a null object, and getAppId throws if the app id resource is not numeric.
            if (getAppId(context) != 0)
                setJsonApp(context, jsonApp);
        }

        return jsonApp;
    }

    public void setFacebookPreferences(boolean set) {

        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", set).commit();
    }

    public boolean getFacebookAuthenticate() {
        return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getBoolean("facebookAuth", false);
    }

    /**
     * Marks the mailing list prompt as answered; mailingList checks this flag before showing the
     * prompt again.
     */
    public void setMailingListRegistered(boolean set) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", set).commit();
    }

    public boolean getMailingListRegistered() {
        return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getBoolean("mailing_list", false);
    }

    public FFmpegMediaPlayer getMediaPlayer() {
        // One player per Application instance: it is created on first request and the same object
        // is returned afterwards.
        if (player == null) player = new FFmpegMediaPlayer();
        return player;
    }

    /**
     * Returns FAILED when the config is null, lacks "categories", or that array is empty; the
     * activity is not consulted. For example, {"categories": []} gives FAILED and {"categories":
     * [{}]} gives SUCCESS.
     */
    public ABResult checkForIntegrity(
            final Activity activity,
            final JSONObject jsonApp) {

        return (jsonApp == null || !jsonApp.has("categories") ||
                jsonApp.optJSONArray("categories").length() <= 0)
                ? ABResult.FAILED : ABResult.SUCCESS;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(activity, callback);
    }

    /**
     * Auth is needed only when json has pageoption.auth. "enable" defaults to true, so an auth
     * object without that key still triggers the check. Without auth, or with enable false, the
     * listener gets SUCCESS at once on the calling thread.
     */
    public void checkAuthApp(final Activity activity, final View view,
                             JSONObject json,
                             final OnABAuthListener listener,
                             final boolean bLogoutByBackButton) {

        JSONObject auth = null;
        boolean enable = false;

        try {

            if (json != null && json.has("pageoption")) {

                auth = json.optJSONObject("pageoption").
                        optJSONObject("auth");
            }

            if (auth != null) {

                enable = auth.optBoolean("enable", true);
            }

        } catch (NullPointerException e) {
            // This catch covers a pageoption value that is not an object: optJSONObject then
            // returns null and the second lookup throws.
            e.printStackTrace();
        }

        if (auth != null && enable) {

            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {

                    // The listener and back-button flag are handed on, so the auth result reaches
                    // the listener through Utilities.checkForAppAuth.
                    Utilities.checkForAppAuth(activity, view, listener, bLogoutByBackButton);
                }
            });

        } else {

            listener.onAuthListener(ABResult.SUCCESS);

        }
    }

    /**
     * With a null parent the runnable is dropped without running. Otherwise Activity.runOnUiThread
     * runs it at once when already on the UI thread, or posts it to the UI thread's queue.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {

        if (parent != null) {
            parent.runOnUiThread(runnable);
        }
    }

    /**
     * Turns the logout button settings off only when the config has a pageoption object with no
     * "auth" key; a config without pageoption leaves them unchanged. A null config throws inside
     * the try and is only printed.
     */
    public void checkForAuth(Activity activity) {

        JSONObject jsonApp = getJsonApp(activity);

        try {

            JSONObject pageoption = jsonApp.optJSONObject("pageoption");

            if (pageoption != null && !pageoption.has("auth")) {

                setButtonLogout(activity, false, false);

                //no auth in json config
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {

        final JSONObject mailingList = Utilities.getMailingListEnabled(activity);

        // The prompt appears only when the mailing list config has "enable" true and the user has
        // not answered before; otherwise SUCCESS is reported at once.
        if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {

            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");

            // Runs when the user accepts. An empty address, or one Apache Commons EmailValidator
            // rejects, gets a retry message and the callback is not called, so the user can try
            // again.
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {

                    Utilities.hideSoftwareKeyboard(activity);

                    boolean cancel = false;
                    final EditText emailView = activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();

                    // Check for a valid email address.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(activity, false);

                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {

                            }
                        });
                    } else {

                        // Registration is recorded before the request is sent, so a failed request
                        // does not bring the prompt back.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);

                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);

                        data.put("email", emailSet);

                        // The address goes under the key "email". No listener is passed, so the
                        // server's reply is not examined.
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);

                        // The callback fires only when the user taps OK on the thank-you message.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };

            // Declining also sets the registered flag, so the prompt is not shown again, and
            // reports SUCCESS.
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            // Builds the dialog on the UI thread, clearing the email field and making it visible
            // each time.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {

                    final View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = view.findViewById(R.id.message);
                    EditText emailView = view.findViewById(R.id.email);

                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);

                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });

        } else {

            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Every path ends in SUCCESS. An empty or missing "message", or an exception while handling
     * the response, calls the listener directly; a shown popup calls it when OK is tapped.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {

        Utilities.hideSoftwareKeyboard(activity);

        AppsBuilderApplication app;
        app = (AppsBuilderApplication) activity.getApplication();

        // The URL is the server base plus the get_promo_popup format with the app id substituted.
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData response) {

                try {
                    String content = new JSONObject(response._result).optString("message");

                    if (TextUtils.isEmpty(content)) {

                        listener.callback(ABResult.SUCCESS);

                    } else {

                        final ViewGroup container = activity.findViewById(android.R.id.content);

                        // Posting to the content view moves the popup's inflation onto the UI
                        // thread.
                        container.post(new Runnable() {

                            @Override
                            public void run() {

                                final View mContainer;
                                WebView mWebView;
                                TextView mButton;

                                // inflate with a root attaches the popup layout to the content
                                // view and returns that root, from which the container is looked
                                // up.
                                mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).
                                        findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                mWebView = mContainer.findViewById(R.id.content);
                                mButton = mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // The popup is hidden with INVISIBLE rather than removed,
                                        // so it stays attached to the content view.
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // The server URL serves as the base for relative links in the
                                // HTML.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * Every index but the last selects a category and moves into its "child" array; the last
     * selects the category whose "child" is replaced. For example, [2, 0] sets
     * categories[2].child[0].child. Only the in-memory config changes, not the persisted "json"
     * copy. A bad index or missing "child" is printed and leaves the tree unchanged, since put is
     * the last step.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {

        if (position != null && position.size() != 0) {
            try {
                JSONArray categories = getJsonApp(activity).getJSONArray("categories");

                int i;
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                JSONObject category = categories.getJSONObject(position.get(i));
                category.put("child", childCategories);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the tree as addContentToTree does but returns the category reached; null or empty
     * positions return the whole config. For example, [1] gives categories[1] and [1, 3] gives
     * categories[1].child[3]. A bad index, missing key or null config yields null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> positions) {

        JSONObject json = getJsonApp(activity);

        if (positions == null || positions.size() == 0) {
            return json;
        }

        try {

            JSONArray categories = json.getJSONArray("categories");

            int i;

            for (i = 0; i < positions.size() - 1; i++) {
                categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
            }

            json = categories.getJSONObject(positions.get(i));

        } catch (NullPointerException e) {
            e.printStackTrace();
            json = null;
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * Carries a download's response text in _result and optional extras in _args to
     * OnAsyncDownloadCompleteListener.
     */
    static final class DownloadData {

        public String _result;
        public Bundle _args;
    }

    /**
     * The modes init reports: PUSH for a launch with the push extra, DEMO when R.string.demo is
     * "1", RELEASE otherwise.
     */
    public enum ABMode {
        DEMO,
        RELEASE,
        PUSH
    }

    public enum ABResult {
        SUCCESS,
        FAILED
    }

    public interface OnABAuthListener {
        public void onAuthListener(ABResult response);
    }

    public interface OnJobCompleteListener {
        public void callback(ABResult response);
    }

    public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData data);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject data);
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue data);
    }

    public interface OnSuccessListener {
        public void callback(boolean success);
    }

    public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    /**
     * Both fields are set by facebookLoginClicked and read when the session callback arrives, so a
     * login must start through that method before facebookView can use them.
     */
    private Activity activity;
    private OnABAuthListener authCallback;
    /**
     * Set when a login is started while the network is available.
     */
    public boolean facebookSessionStarted = false;

    public void facebookLoginClicked(
            final Activity activity, String facebookId,
            Bundle savedInstanceState,
            OnABAuthListener callback) {

        this.activity = activity;
        this.authCallback = callback;

        // The local is always null at the check below, so a session is always restored from
        // savedInstanceState or built with facebookId, and it becomes the active session. A
        // session that loaded a cached token is opened at once.
        Session session = null;

        if (session == null) {

            if (savedInstanceState != null) {

                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }

            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(facebookId).build();
            }

            Session.setActiveSession(session);

            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }

        // A new, failed or closed session starts a login when the network is up. A session already
        // opening from a cached token is not in these states and skips this block.
        if (session.getState().equals(SessionState.CREATED) ||
                session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ||
                session.getState().equals(SessionState.CLOSED)) {

            if (Utilities.isNetworkAvailable(activity)) {

                // In the CREATED state the session is neither opened nor closed, so it is opened
                // directly. The closed states instead go through Session.openActiveSession with
                // login UI allowed.
                if (!session.isOpened() && !session.isClosed()) {

                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));

                } else {

                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }

            } else {

                // Offline, only a message is shown and the auth listener is not called.
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }
    }

    /**
     * Every session state change, including failures, goes to facebookView; the exception is not
     * examined.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * When the session is open, the auth flag is stored and the access token is sent to the server
     * on a new thread. The listener gets SUCCESS right away, without waiting for that request.
     * This repeats on each callback that finds the session open. A session that is not open
     * produces no callback.
     */
    private void facebookView(final Session session) {

        if (session.isOpened()) {

            setFacebookPreferences(true);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));

                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {

                            String sResponse = response._result;

                            try {

                                JSONObject jResponse = new JSONObject(sResponse);

                                // Any failure here, such as a missing "user_profile" key or
                                // unparsable reply, is swallowed and leaves the stored profile
                                // unchanged.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());

                            } catch (Exception e) {

                            }
                        }

                    }, false);
                }
            });
            t.start();

            authCallback.onAuthListener(ABResult.SUCCESS);

        } else if (facebookSessionStarted && session.isClosed()) {

        }
    }

    /**
     * Closes the active session, if one is open, and clears its token, then resets the stored
     * Facebook auth flag.
     */
    public void onClickLogout(Activity activity) {

        // When there is no active session, or it is already closed, nothing happens, and the auth
        // flag keeps its value.
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        Session session = Session.getActiveSession();

        if (session != null && !session.isClosed()) {

            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Syncs the config's beacons into the local beacon database, then checks Bluetooth. SUCCESS is
     * reported whatever that check returns, and at once when the config has no beacons.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {

        if(!hasBeacons(activity)) {

            callback.callback(ABResult.SUCCESS);

        } else {

            JSONArray ibeacons;
            List<Integer> ids;

            JSONObject json = getJsonApp(getApplicationContext());
            ibeacons = json.optJSONArray("beacons");

            if (ibeacons != null && ibeacons.length() > 0) {

                Cursor c;
                ids = new ArrayList<Integer>();

                final DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();

                // This runs before the loop, and below only rows whose ids appear in the config
                // are rewritten. Rows for ids absent from the config stay as this call left them.
                dbHelper.disableAllBeacons();

                // The ids already stored decide, for each config entry, whether it is updated or
                // inserted.
                c = dbHelper.getAllBeacons();

                while (c.moveToNext()) {
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                for(int x = 0; x < ibeacons.length(); x++) {

                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // Missing fields take the org.json defaults: 0 for id, major, minor and
                    // timeout, false for enabled, NaN for the coordinates and "" for the strings.
                    if (ids.contains(ibeacon.optInt("id"))) {

                        dbHelper.updateBeacon(
                                ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout")
                        );

                    } else {

                        dbHelper.addBeacon(
                                ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout")
                        );
                    }
                }

                // The database is closed before the Bluetooth check starts.
                dbHelper.close();

                Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                    @Override
                    public void callback(boolean response) {

                        callback.callback(ABResult.SUCCESS);
                    }
                });
            }
        }
    }

    /**
     * Holds the profile text the server returned after Facebook registration; getUserProfile
     * returns "" until it is set.
     */
    public void setUserProfile(Context context, String profile) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context context) {

        return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).
                getString("user_profile", "");
    }

    /**
     * A profile counts as present only when its text is longer than three characters. The empty
     * default and "{}" give false, while {"a":1} gives true.
     */
    public boolean enabledUserProfile(Context context) {

        String profile = getUserProfile(context);
        return profile.length() > 3;
    }
}
