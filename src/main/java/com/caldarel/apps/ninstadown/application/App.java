package com.caldarel.apps.ninstadown.application;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: gives the default preferences and the system DownloadManager, and keeps the
 * extension and id of the latest download.
 */
public class App extends Application {
    private String ext;
    private long enqueue;

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setEnqueue(long enqueue) {
        this.enqueue = enqueue;
    }
}
