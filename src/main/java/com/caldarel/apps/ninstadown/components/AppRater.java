/*
 * Shows a dialog with two buttons. Yes stores "rated" = true in the default preferences and opens
 * this package's store page, whose address is ShareApp.STORE plus the package name. Later closes
 * the dialog and stores nothing. isRated reads the flag, which defaults to false. show does not
 * check the flag, so a caller must ask isRated first.
 */
package com.caldarel.apps.ninstadown.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.caldarel.apps.ninstadown.R;

/**
 * Asks the user to rate the app on its store page; once rated, it is recorded in the default
 * preferences and not asked again.
 */
public class AppRater {
    private final Context context;

    private AppRater(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call. Separate instances share only the preference flag.
     */
    public static AppRater getInstance(Context context) {
        return new AppRater(context);
    }

    public boolean isRated() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rated", false);
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the page opens, so a yes counts as rated even
                        // if the user leaves the store page without rating.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rated", true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(ShareApp.STORE + context.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
