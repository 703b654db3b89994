/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt here). Opening issues a
 * new local token, kept in the stand-in's own preferences so that a later session loads it;
 * closing clears it. No network is used.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class Session {

    private static final String TOKEN_CACHE = "com.facebook.Session";
    private static final String TOKEN_KEY = "com.facebook.Session.token";
    private static Session activeSession;

    private final SharedPreferences cache;
    private final String applicationId;
    private SessionState state;
    private String token;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {

        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {

        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private Session(Context context, String applicationId) {
        this.applicationId = applicationId;
        cache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
        token = cache.getString(TOKEN_KEY + applicationId, null);
        state = token == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    /**
     * This stand-in saves no session into a bundle, so there is none to restore.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {

        Session session = new Session(activity, activeSession == null ? null : activeSession.applicationId);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return token;
    }

    /**
     * Opens with the loaded token, or with a new one that is kept for later sessions.
     */
    public void openForRead(OpenRequest request) {

        if (request.callback != null) callback = request.callback;

        if (token == null) {
            token = UUID.randomUUID().toString();
            cache.edit().putString(TOKEN_KEY + applicationId, token).commit();
        }

        changeState(SessionState.OPENED);
    }

    public void closeAndClearTokenInformation() {

        token = null;
        cache.edit().remove(TOKEN_KEY + applicationId).commit();
        changeState(SessionState.CLOSED);
    }

    private void changeState(SessionState newState) {

        state = newState;

        if (callback != null) callback.call(this, state, null);
    }
}
