/*
 * Fetches the page behind a copied link, reads its og:image and og:video meta tags, and shows a
 * preview strip over other apps with open, save and close buttons. onStartCommand takes the "url"
 * extra and calls getUrl, which retries failed requests. On the first successful response it
 * inflates the overlay, fills image and video, and attaches the view. The buttons then use that
 * shared state: open passes url to IntentActivity, save queues a download through the
 * DownloadManager held by App, and close removes the overlay.
 */
package com.caldarel.apps.ninstadown.services;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.caldarel.apps.ninstadown.IntentActivity;
import com.caldarel.apps.ninstadown.R;
import com.caldarel.apps.ninstadown.application.App;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CopiedUIService extends Service implements View.OnClickListener {

    private View view = null;

    /**
     * True only while view is attached to the WindowManager. It stops onSuccess from building a
     * second overlay and keeps close and onDestroy from removing a view that was never added.
     */
    private boolean added = false;

    private Button open, save;

    private ImageView close, error;

    private WindowManager manager;

    private String url = null;

    /**
     * Content URLs from the og:image and og:video tags of the last parsed page, or null when a tag
     * was absent. Both the preview and save choose the video path only when both are set.
     */
    private String image, video;

    private ProgressBar progressBar;

    private LinearLayout layout;

    /**
     * Counts failed requests across retries and across starts of this instance, and it is never
     * reset.
     */
    private int failures = 0;

    InterstitialAd mInterstitialAd;

    private App app;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void getUrl(String url) {

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(url, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // The check runs before the increment. With failures at 5 a retry is still made,
                // and only a failure seen once the count has reached 6 stops the service. The
                // retry uses the url field, not the argument.
                if (failures <= 5)
                    getUrl(CopiedUIService.this.url);
                else stopSelf();

                failures++;

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBody, throwable);

                // Applies the same retry rule as the text-response failure above.
                if (failures <= 5)
                    getUrl(CopiedUIService.this.url);
                else stopSelf();

                failures++;

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                // Only the first success that gets attached builds the overlay. Later starts with
                // a new URL still fetch the page but show nothing while added is true.
                if (!added) {

                    view = LayoutInflater.from(CopiedUIService.this).inflate(R.layout.service_layout, null);

                    close = view.findViewById(R.id.close);

                    open = view.findViewById(R.id.open);

                    save = view.findViewById(R.id.save);

                    error = view.findViewById(R.id.error);

                    progressBar = view.findViewById(R.id.progressBar);

                    RoundedImageView img = view.findViewById(R.id.image);

                    ImageView isVideo = view.findViewById(R.id.is_video);

                    layout = view.findViewById(R.id.animator_layout);

                    CopiedUIService.this.close.setOnClickListener(CopiedUIService.this);

                    CopiedUIService.this.open.setOnClickListener(CopiedUIService.this);

                    CopiedUIService.this.save.setOnClickListener(CopiedUIService.this);

                    CopiedUIService.this.manager = (WindowManager) getSystemService(WINDOW_SERVICE);

                    Animation animation = AnimationUtils.loadAnimation(CopiedUIService.this, R.anim.zoom_in);
                    layout.startAnimation(animation);

                    // The spinner stays visible until Picasso reports that the preview loaded or
                    // failed.
                    error.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);

                    video = null;

                    image = null;

                    Document document = Jsoup.parse(responseString);

                    Elements elements = document.getElementsByTag("meta");

                    // If a tag appears more than once, the last match wins, because each match
                    // overwrites the field.
                    for (int j = 0; j < elements.size(); j++) {
                        Element element = elements.get(j);
                        if (element.attr("property").equals("og:image"))
                            image = element.attr("content");
                        else if (element.attr("property").equals("og:video"))
                            video = element.attr("content");
                    }

                    // A video counts only when an image is also present. With no og:image, the
                    // view is inflated but never added, added stays false and the service stops.
                    if (video != null && image != null) {

                        CopiedUIService.this.manager.addView(CopiedUIService.this.view, getOverlayParams());

                        added = true;

                        open.setEnabled(true);

                        save.setEnabled(true);

                        // Both branches preview the og:image. The video branch differs only in
                        // that it shows the is_video badge once the image loads.
                        previewVideo(image, img, isVideo);

                    } else if (image != null) {

                        CopiedUIService.this.manager.addView(CopiedUIService.this.view, getOverlayParams());

                        added = true;

                        open.setEnabled(true);

                        save.setEnabled(true);

                        previewImage(image, img, isVideo);

                    } else stopSelf();

                }

            }

        });

    }

    /**
     * Loads the thumbnail into ivImage. On success it shows the video badge and on error it hides
     * it; either way it hides the spinner and leaves the error icon hidden as onSuccess set it.
     */
    public void previewVideo(String url, ImageView ivImage, final ImageView isVideo) {
        Picasso.with(this)
                .load(url)
                .into(ivImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        isVideo.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        isVideo.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Loads the image the same way as previewVideo, but the badge is always hidden and a failed
     * load shows the error icon.
     */
    public void previewImage(String url, ImageView ivImage, final ImageView isVideo) {
        Picasso.with(this)
                .load(url)
                .into(ivImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        error.setVisibility(View.GONE);
                        isVideo.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        isVideo.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Save needs app later for the shared DownloadManager and to record the download's
        // extension and id.
        app = (App) getApplication();

        // A null intent skips fetching, but an ad is still requested below.
        if (intent != null && intent.getExtras().containsKey("url")) {
            this.url = intent.getExtras().getString("url");
            getUrl(url);
        }

        // Every start builds a new InterstitialAd that replaces the previous one. Save shows it
        // only once it has finished loading.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        requestNewInterstitial();

        // Not sticky, so a killed process does not bring the overlay back.
        return Service.START_NOT_STICKY;

    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removes the view only if it was attached. A view inflated for a page without og:image
        // was never added.
        if (added) {
            manager.removeView(view);
            view = null;
        }

        added = false;

    }

    /**
     * Builds a full-width strip of fixed height pinned to the top. It is not focusable, so key
     * input still goes to the app beneath it.
     */
    public WindowManager.LayoutParams getOverlayParams() {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.service_view_height),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        return params;

    }

    @Override
    public void onClick(View view) {

        if (view == close) close();

        else if (view == open) {

            // url stays null only if no start carried one, and in that case the tap does nothing.
            if (url != null) {

                Animation animation = AnimationUtils.loadAnimation(CopiedUIService.this, R.anim.zoom_out);
                layout.startAnimation(animation);

                // The 470 ms delay lets the zoom_out animation play before the activity opens.
                // stopSelf then leads to onDestroy, which removes the overlay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(CopiedUIService.this, IntentActivity.class);
                        intent.putExtra("url", url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        stopSelf();
                    }
                }, 470);

            }

        } else if (view == save) {

            // The ad is shown if ready, but the download below does not wait for it.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // The video wins when both URLs exist, matching the preview choice in onSuccess.
                if (video != null && image != null) {

                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(video));
                    // Saved as an mp4 under Downloads/InstaDown/Videos. The title and the path
                    // each read the clock separately, so their numbers can differ.
                    req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle("video" + System.currentTimeMillis() + ".mp4")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File.separator + "InstaDown" + File.separator + "Videos" + File.separator + "video" + System.currentTimeMillis() + ".mp4");

                    // App receives the extension and the id that enqueue returns, and that id
                    // identifies this download to DownloadManager.
                    app.setExt("mp4");
                    app.setEnqueue(app.getDownloadManager().enqueue(req));

                    close();


                } else if (image != null) {

                    // An image-only page is saved as a jpg under Downloads/InstaDown/Pictures,
                    // using the same clock-based naming.
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(image));
                    req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle("image" + System.currentTimeMillis() + ".jpg")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, File.separator + "InstaDown" + File.separator + "Pictures" + File.separator + "image" + System.currentTimeMillis() + ".jpg");

                    app.setExt("jpg");
                    app.setEnqueue(app.getDownloadManager().enqueue(req));

                    close();

                }

            } else {

                // Shown when storage permission is not granted. No download is queued and the
                // overlay closes.
                Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();

                close();

            }

        }

    }

    /**
     * Plays zoom_out, then after 470 ms removes the overlay if it is attached and stops the
     * service. It relies on layout, which is set only once onSuccess inflates the view, and every
     * caller here is a button on that view.
     */
    public void close() {

        Animation animation = AnimationUtils.loadAnimation(CopiedUIService.this, R.anim.zoom_out);
        layout.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Clearing added and view here means the onDestroy that follows stopSelf finds
                // nothing left to remove.
                if (added) {
                    manager.removeView(view);
                    view = null;
                }

                added = false;

                stopSelf();

            }
        }, 470);

    }

}
