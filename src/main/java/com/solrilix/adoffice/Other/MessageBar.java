/*
 * Shows a message with one action button over the current activity, using a single static
 * instance. init must run before show: it finds or inflates the bar into the content view and sets
 * its colour. show fills in the text, wires the button to hide the bar and call the optional
 * listener, and then brings the bar to the front.
 */
package com.solrilix.adoffice.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrilix.adoffice.R;

/**
 * A message with a button, shown at the bottom of the current screen until the button is clicked.
 */
public class MessageBar {

    private static MessageBar instance;
    private View bar;

    public interface OnMessageClickListener {
        void onMessageClick();
    }

    public static MessageBar getInstance(Activity activity) {
        if (instance == null) instance = new MessageBar();
        return instance;
    }

    /**
     * Attaches the bar to the activity's screen once; a tutorial bar is blue, any other dark grey.
     */
    public void init(Activity activity, boolean isTutorial) {

        // Reuses a bar already present in this activity, so repeated init calls don't stack
        // copies.
        bar = activity.findViewById(R.id.messageBar);

        if (bar == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content).findViewById(R.id.messageBar);
        }

        bar.setBackgroundColor(isTutorial ? 0xFF1565C0 : 0xFF323232);
    }

    public void show(String message, String button, int icon, final OnMessageClickListener listener) {

        Button messageButton = bar.findViewById(R.id.messageButton);

        ((TextView) bar.findViewById(R.id.messageText)).setText(message);
        messageButton.setText(button);
        messageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The bar is hidden before the listener runs, so a listener can show a new message
                // and it stays visible.
                bar.setVisibility(View.GONE);

                if (listener != null) listener.onMessageClick();
            }
        });

        bar.setVisibility(View.VISIBLE);
        bar.bringToFront();
    }
}
