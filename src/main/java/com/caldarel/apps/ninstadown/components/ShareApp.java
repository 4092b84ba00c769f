/*
 * Shows a dialog with two buttons. Yes stores "shared" = true in the default preferences and opens
 * a chooser for a plain-text send whose text is the share_text string filled in with this
 * package's store link. Later closes the dialog and stores nothing. isShared reads the flag, which
 * defaults to false. show does not check it, so a caller must ask isShared first.
 */
package com.caldarel.apps.ninstadown.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.caldarel.apps.ninstadown.R;

/**
 * Asks the user to share the app's store link; once shared, it is recorded in the default
 * preferences and not asked again.
 */
public class ShareApp {
    /**
     * Package-visible so that AppRater builds the same link. The package name is appended after
     * the trailing "id=".
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=";

    private final Context context;

    private ShareApp(Context context) {
        this.context = context;
    }

    public static ShareApp getInstance(Context context) {
        return new ShareApp(context);
    }

    public boolean isShared() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shared", false);
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.share_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("shared", true).apply();
                        // share_text is a format string, and the store link is its single
                        // argument.
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                                context.getString(R.string.share_text, STORE + context.getPackageName()));
                        // The chooser has no title, and the user picks the target app each time.
                        context.startActivity(Intent.createChooser(send, null));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
