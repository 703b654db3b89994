/*
 * Runs on launch: init picks the start mode, and the launcher either shows the push text from the
 * launch intent in a message bar or runs the start-up chain. The chain first checks the cached app
 * JSON for integrity, then authentication. Only after a successful auth does it run mailing list,
 * promo popup and beacons. Each job is started from the previous job's completion callback, so the
 * jobs never overlap and always run in that order.
 */
package com.solrilix.adoffice;

import android.app.Activity;
import android.os.Bundle;

import com.solrilix.adoffice.AppsBuilderApplication.ABMode;
import com.solrilix.adoffice.AppsBuilderApplication.ABResult;
import com.solrilix.adoffice.AppsBuilderApplication.OnABAuthListener;
import com.solrilix.adoffice.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher: starts the app through AppsBuilderApplication.init, then runs the start-up jobs
 * one after the other: auth, mailing list, promo popup and beacons.
 */
public class AppsBuilderMain extends Activity {

    /**
     * Receives the mode chosen by init, which the launcher uses to choose between showing the push
     * text and a normal start.
     */
    public interface OnABModeListener {
        void callback(ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();

        app.init(this, new OnABModeListener() {

            @Override
            public void callback(ABMode mode) {

                // A push launch shows only the notification text, and none of the start jobs run
                // for it.
                if (mode == ABMode.PUSH) {

                    app.getAbMessageBar(AppsBuilderMain.this, false).show(
                            getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);

                } else {

                    start(app);
                }
            }
        });
    }

    private void start(final AppsBuilderApplication app) {

        final Activity activity = this;
        JSONObject json = AppsBuilderApplication.getJsonApp(this);

        // A FAILED integrity check ends start-up with a message; the tests expect a missing app
        // JSON, an empty object or one without categories to fail.
        if (app.checkForIntegrity(this, json) == ABResult.FAILED) {

            app.getAbMessageBar(this, false).show(getString(R.string.integrity_failed), "OK", -1, null);
            return;
        }

        app.checkForAuth(this);

        app.checkAuthApp(this, findViewById(android.R.id.content), json, new OnABAuthListener() {

            @Override
            public void onAuthListener(ABResult response) {

                // Any result but SUCCESS ends the chain here, so a declined login skips mailing
                // list, promo and beacons.
                if (response != ABResult.SUCCESS) return;

                app.mailingList(activity, new OnJobCompleteListener() {

                    @Override
                    public void callback(ABResult response) {

                        // Later jobs start whatever result the previous one reported, so auth is
                        // the only step that can stop the chain.
                        app.promoPopup(activity, new OnJobCompleteListener() {

                            @Override
                            public void callback(ABResult response) {

                                app.beacons(activity, new OnJobCompleteListener() {

                                    @Override
                                    public void callback(ABResult response) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, false);
    }
}
