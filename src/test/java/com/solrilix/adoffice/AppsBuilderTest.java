/*
 * Exercises the launcher and AppsBuilderApplication under Robolectric, against a local HTTP server
 * started before each test from a data file whose answers the assertions depend on: login, logout,
 * promo HTML and an image. setUp clears the static app JSON, the Facebook session and the location
 * client so tests don't see each other's state. waitFor drives the main looper while background
 * downloads finish. Tests write the cached app JSON or set it directly, then check views, stored
 * preferences and the beacon table.
 */
package com.solrilix.adoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;
import com.solrilix.adoffice.AppsBuilderApplication.ABResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderTest {

    /**
     * Two categories, the second with two children, and two beacons; the index walks and beacon
     * syncs below depend on this shape.
     */
    private static final String APP_JSON = "{\"categories\": [{\"title\": \"News\", \"child\": []},"
            + " {\"title\": \"Shop\", \"child\": [{\"title\": \"Hats\"}, {\"title\": \"Shoes\"}]}],"
            + " \"beacons\": [{\"id\": 1, \"enabled\": true, \"uuid\": \"u-1\", \"major\": 1, \"minor\": 2, \"message\": \"Hi\"},"
            + " {\"id\": 2, \"enabled\": true, \"uuid\": \"u-2\", \"major\": 3, \"minor\": 4, \"message\": \"Sale\"}]}";

    private HttpServer server;
    private AppsBuilderApplication app;

    @Before
    public void setUp() throws Exception {
        // Answers every HTTP request in these tests; stopping it partway through a test makes
        // downloads fail.
        server = AppServer.start(8080, Path.of("stubs/server/data.json"));
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // jsonApp is a static cache, and clearing it by reflection makes each test load the JSON
        // afresh.
        Field json = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        json.setAccessible(true);
        json.set(null, null);
        Session.setActiveSession(null);
        // Reset so the launch test can tell that a new client was created.
        AppsBuilderApplication.mLocationClient = null;
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can bind the same port again.
        server.stop(0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, running queued main-thread
        // tasks each time so posted callbacks can fire.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more so a timeout fails with a message instead of passing silently.
        assertTrue("condition not reached", condition.call());
    }

    private static void writeCacheFile(Context context, String json) throws Exception {
        // app_1 is the cache folder for app id 1, the id the launch test asserts; getCacheJsonFile
        // reads app.json from here.
        File folder = new File(context.getCacheDir(), "app_1");
        folder.mkdirs();
        Files.writeString(new File(folder, "app.json").toPath(), json);
    }

    private static Activity launch(Intent intent) {
        // setup() runs create, start and resume, so onCreate and the start chain begin at once.
        return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
    }

    private static String messageBarText(Activity activity) {
        View bar = activity.findViewById(R.id.messageBar);
        // Null when the bar was never inflated or is hidden, which lets tests assert that the bar
        // closed.
        return bar != null && bar.getVisibility() == View.VISIBLE
                ? ((TextView) bar.findViewById(R.id.messageText)).getText().toString() : null;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs any tasks the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRunsInitAndTheStartJobsInRelease() throws Exception {
        // The cached JSON must exist before launch, or the integrity check stops start-up.
        writeCacheFile(app, APP_JSON);
        final Activity activity = launch(new Intent());

        // Expects a non-demo app with id 1 whose server base is stored in shared preferences.
        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(1, AppsBuilderApplication.getAppId(activity));
        assertEquals("http://localhost:8080/", app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString("server", null));
        assertTrue(app.isEnabledBluetoothNotification(app));
        // GPS is enabled in this configuration, so a location client is expected after launch.
        assertNotNull(AppsBuilderApplication.mLocationClient);
        // The device id comes back from the server on a background thread, so the test polls for
        // it.
        waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        // RELEASE leads through auth and mailing list (neither asked) to the promo of the server's data file.
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        WebView web = activity.findViewById(R.id.content);
        // The promo HTML is loaded into a WebView with a base URL, and the test looks for text
        // from the server's data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
    }

    @Test
    public void pushLaunchShowsThePushTextAndAMissingAppJsonFailsIntegrity() throws Exception {
        // The push extra makes the launch show only the push text, and the test expects Bluetooth
        // notification to stay off.
        Activity push = launch(new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New offer"));
        assertEquals("New offer", messageBarText(push));
        assertFalse(app.isEnabledBluetoothNotification(app));

        // No cache file was written, so the app JSON is missing and start() stops at the integrity
        // check.
        Activity empty = launch(new Intent());
        assertEquals(app.getString(R.string.integrity_failed), messageBarText(empty));
    }

    @Test
    public void promoPopupShowsServerHtmlAndMessageBarReachesListener() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ABResult> result = new AtomicReference<>();

        // Runs on a plain Activity so only the promo job is tested; result::set records what the
        // job reports.
        app.promoPopup(activity, result::set);
        waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        View popup = activity.findViewById(R.id.promopopupContainer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("logo.png"));
        // The job reports nothing until the popup is dismissed.
        assertNull(result.get());
        click(activity, R.id.mbButton);
        // Dismissing makes the popup INVISIBLE rather than GONE and reports SUCCESS.
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(ABResult.SUCCESS, result.get());

        // With the server down the promo cannot load, yet the job still reports SUCCESS, so the
        // start chain would continue.
        server.stop(0);
        result.set(null);
        app.promoPopup(activity, result::set);
        waitFor(() -> result.get() == ABResult.SUCCESS);

        final boolean[] clicked = {false};
        // true asks for the tutorial bar, and the listener must run when its button is clicked.
        app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> clicked[0] = true);
        assertEquals("Saved", messageBarText(activity));
        assertEquals("UNDO", ((TextView) activity.findViewById(R.id.messageButton)).getText().toString());
        click(activity, R.id.messageButton);
        assertTrue(clicked[0]);
        // The click hides the bar, so messageBarText returns null.
        assertNull(messageBarText(activity));
    }

    @Test
    public void appAuthLogsInAgainstTheServerAndLogoutForgetsTheUser() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ABResult> result = new AtomicReference<>();
        // A page whose pageoption.auth.enable is true requires login; the empty pageoption of the
        // first call does not.
        JSONObject page = new JSONObject("{\"pageoption\": {\"auth\": {\"enable\": true}}}");

        app.checkAuthApp(activity, null, new JSONObject("{\"pageoption\": {}}"), result::set, false);
        // No auth is asked for, so SUCCESS is reported synchronously without showing the form.
        assertEquals(ABResult.SUCCESS, result.get());
        result.set(null);

        app.checkAuthApp(activity, null, page, result::set, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        click(activity, R.id.yes);
        // Empty fields are refused locally before any request is made.
        assertEquals("Please insert email and password.", messageBarText(activity));

        ((EditText) activity.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        click(activity, R.id.yes);
        // The server rejects this password: its error text is shown and the listener is not
        // called.
        waitFor(() -> "Wrong email or password.".equals(messageBarText(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertNull(result.get());

        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        click(activity, R.id.yes);
        waitFor(() -> result.get() == ABResult.SUCCESS);
        assertEquals("anna@example.com", new JSONObject(app.getUserProfile(app)).getString("email"));
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        // A successful login stores the server's profile, hides the form and sets a positive auth
        // timeout.
        assertTrue(app.getTimeoutAuthentication(app) > 0);

        result.set(null);
        // With a profile now stored, the form is skipped entirely.
        app.checkAuthApp(activity, null, page, result::set, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ABResult.SUCCESS, result.get());
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());

        final AtomicReference<String> answer = new AtomicReference<>();
        app.logout(activity, data -> answer.set(data._result));
        // logout clears the profile at once, while the server's answer arrives later on the
        // callback.
        assertFalse(app.enabledUserProfile(app));
        waitFor(() -> answer.get() != null);
        assertEquals("{\"logout\":true}", answer.get());

        result.set(null);
        app.checkAuthApp(activity, null, page, result::set, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the form reports FAILED.
        click(activity, R.id.no);
        assertEquals(ABResult.FAILED, result.get());
    }

    @Test
    public void mailingListAsksOnceAndPostsAValidEmail() throws Exception {
        // Sets mailing_list.enable with its prompt and thank-you texts; setJsonApp replaces the
        // app JSON directly.
        AppsBuilderApplication.setJsonApp(app, new JSONObject(
                "{\"mailing_list\": {\"enable\": true, \"message\": \"Join us\", \"message_thx\": \"Thanks!\"}}"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ABResult> result = new AtomicReference<>();

        app.mailingList(activity, result::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Join us", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // The mailing list reuses the login form with only the email field shown.
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());
        EditText email = activity.findViewById(R.id.email);
        email.setText("not-an-email");
        click(activity, R.id.yes);
        // An invalid address keeps the form open and shows a message.
        assertEquals("Please insert a valid email.", messageBarText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());

        email.setText("ben@example.com");
        click(activity, R.id.yes);
        assertEquals("Thanks!", messageBarText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        // The job waits for the thank-you bar's button before it reports.
        assertNull(result.get());
        click(activity, R.id.messageButton);
        assertEquals(ABResult.SUCCESS, result.get());
        assertTrue(app.getMailingListRegistered());

        result.set(null);
        app.setMailingListRegistered(false);
        app.mailingList(activity, result::set);
        shadowOf(Looper.getMainLooper()).idle();
        // Declining also marks the list as registered and reports SUCCESS, so the user isn't asked
        // again.
        click(activity, R.id.no);
        assertEquals(ABResult.SUCCESS, result.get());
        assertTrue(app.getMailingListRegistered());

        result.set(null);
        app.mailingList(activity, result::set);
        // Once registered, the job reports SUCCESS at once without showing the form.
        assertEquals(ABResult.SUCCESS, result.get());
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void appJsonComesFromTheCacheFileAndTheTreeIsWalkedByIndex() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        writeCacheFile(app, APP_JSON);

        // getJsonApp reads the cache file, and the next assertion shows it also keeps the text in
        // shared preferences.
        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        assertEquals(2, json.getJSONArray("categories").length());
        assertTrue(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString("json", "").contains("Shoes"));
        assertTrue(AppsBuilderApplication.hasBeacons(activity));

        // Integrity needs a non-empty categories array, so null, an empty object and an empty
        // array all fail.
        assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, json));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{}")));
        assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));

        // Indexes walk the tree: [1, 1] is the second child of the second category, Shoes, and an
        // index past the end gives null.
        assertEquals("Shoes", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 1))).getString("title"));
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 5))));
        // Null because News has no children to walk into.
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0, 0))));
        // addContentToTree puts the array under the node at [1, 0], Hats, so [1, 0, 0] then finds
        // Caps.
        app.addContentToTree(activity, new ArrayList<>(Arrays.asList(1, 0)), new JSONArray("[{\"title\": \"Caps\"}]"));
        assertEquals("Caps", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0, 0))).getString("title"));

        // setNextFeed returns a key for getFeed, and the feed is not kept in shared preferences
        // under that key.
        String key = app.setNextFeed(activity, new JSONObject("{\"items\": [1, 2]}"));
        assertEquals(2, app.getFeed(activity, key).getJSONArray("items").length());
        assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).contains(key));
    }

    @Test
    public void imagesLoadFromTheServerAndTheLoaderCachesThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        String url = "http://localhost:8080/logo.png";

        // The request is queued through addImageRequest, and the server's logo.png decodes to 16
        // pixels wide.
        AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, bitmap::set, 0, 0, Bitmap.Config.ARGB_8888, null));
        waitFor(() -> bitmap.get() != null);
        assertEquals(16, bitmap.get().getWidth());

        // The ImageLoader caches the decoded bitmap keyed by URL and a 0 x 0 size.
        AppsBuilderApplication.getImageLoader(activity).get(url, com.android.volley.toolbox.ImageLoader.getImageListener(new android.widget.ImageView(activity), 0, 0));
        waitFor(() -> AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
    }

    @Test
    public void storedSettingsFollowTheirRules() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // isFirstStart is true only on its first call.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));

        app.setServer(activity, "http://other.example/");
        // Outside demo mode setServer is ignored and the configured server stays.
        assertEquals("http://localhost:8080/", app.getServer());
        Field demo = AppsBuilderApplication.class.getDeclaredField("demo");
        demo.setAccessible(true);
        // demo is a static flag, so it is reset in finally to keep later tests in non-demo mode.
        demo.set(null, true);
        try {
            app.setServer(activity, "http://other.example/");
            assertEquals("http://other.example/", app.getServer());
            // In demo mode an empty value restores the configured server.
            app.setServer(activity, "");
            assertEquals("http://localhost:8080/", app.getServer());
        } finally {
            demo.set(null, false);
        }

        AppsBuilderApplication.setParseInfo(app, "id", "key");
        assertEquals("key", app.getParseInfo(app).getString("client_key"));
        // A null id and key leave the Parse info as an empty object.
        AppsBuilderApplication.setParseInfo(app, null, null);
        assertEquals(0, app.getParseInfo(app).length());
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", null, null);
        assertEquals("sender", app.getUrbanairshipInfo(app).getString("gcm_sender"));
        // Null values are left out of the stored object instead of being kept as null.
        assertFalse(app.getUrbanairshipInfo(app).has("app_key"));

        app.setUserProfile(app, "{}");
        // An empty JSON object does not count as a logged-in user.
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{\"a\":1}");
        assertTrue(app.enabledUserProfile(app));
    }

    private static Cursor beaconRows(Context context) {
        // Opens a new adapter on the same database file, so the cursor shows what beacons() wrote.
        DBBeaconsAdapter db = new DBBeaconsAdapter(context).open();
        return db.getAllBeacons();
    }

    @Test
    public void beaconsSyncIntoTheTableAndReportSuccess() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ABResult> result = new AtomicReference<>();
        AppsBuilderApplication.setJsonApp(app, new JSONObject(APP_JSON));

        // Bluetooth is on for the first sync and off for the second, to show the table is synced
        // either way.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.beacons(activity, result::set);
        assertEquals(ABResult.SUCCESS, result.get());
        Cursor rows = beaconRows(app);
        // Both beacons of APP_JSON become rows.
        assertEquals(2, rows.getCount());

        JSONObject changed = new JSONObject(APP_JSON);
        // Drops beacon 1 and changes beacon 2's message; the dropped beacon should stay as a
        // disabled row.
        changed.getJSONArray("beacons").remove(0);
        changed.getJSONArray("beacons").getJSONObject(0).put("message", "Big sale");
        AppsBuilderApplication.setJsonApp(app, changed);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        result.set(null);
        app.beacons(activity, result::set);
        assertEquals(ABResult.SUCCESS, result.get());

        rows = beaconRows(app);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        // Rows come ordered by _id, so the first is beacon 1, now disabled.
        assertEquals(0, rows.getInt(rows.getColumnIndex("enabled")));
        rows.moveToNext();
        assertEquals("Big sale", rows.getString(rows.getColumnIndex("message")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("enabled")));

        // A JSON without beacons still reports SUCCESS and leaves the table as it was.
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\": []}"));
        result.set(null);
        app.beacons(activity, result::set);
        assertEquals(ABResult.SUCCESS, result.get());
        assertEquals(2, beaconRows(app).getCount());
    }

    @Test
    public void facebookLoginStoresTheServerProfileAndLogoutClosesTheSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ABResult> result = new AtomicReference<>();

        // SUCCESS is expected at once, and the profile from the server is expected to be stored
        // later in the background.
        app.facebookLoginClicked(activity, "fb-app", null, result::set);
        assertEquals(ABResult.SUCCESS, result.get());
        assertTrue(app.getFacebookAuthenticate());
        waitFor(() -> app.enabledUserProfile(app));
        String profile = app.getUserProfile(app);

        app.setUserProfile(app, "");
        Session.setActiveSession(null);
        result.set(null);
        // With no session and no stored profile, a second login fetches the same profile again.
        app.facebookLoginClicked(activity, "fb-app", null, result::set);
        assertEquals(ABResult.SUCCESS, result.get());
        waitFor(() -> profile.equals(app.getUserProfile(app)));

        app.onClickLogout(activity);
        // onClickLogout closes the active session and clears the Facebook flag.
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());

        // After a restart there is no active session to close.
        Session.setActiveSession(null);
        // Must not throw when there is no session.
        app.onClickLogout(activity);
    }

    @Test
    public void facebookLoginWithoutNetworkShowsAMessageAndDoesNotReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ABResult> result = new AtomicReference<>();
        // Removing the active network makes isNetworkAvailable report false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        app.facebookLoginClicked(activity, "fb-app", null, result::set);
        // Without a network the login shows a message and never calls the listener.
        assertEquals("Check your internet connection", messageBarText(activity));
        assertNull(result.get());
        assertFalse(app.getFacebookAuthenticate());
    }
}
