/*
 * Takes an Instagram post link from a stored shared text, a url extra, a text share or the
 * clipboard, and fetches that page with AsyncHttpClient. The success handler reads the page's
 * og:image and og:video meta tags into the image and video fields and previews the picture with
 * Picasso. save() later reads those same fields to enqueue a DownloadManager request, preferring
 * the video when both tags were found. onCreate also schedules a repeating broadcast to
 * StartServiceReceiver, and onPause starts ClipboardService. Back exits only after the share and
 * rate prompts report done.
 */
package com.caldarel.apps.ninstadown;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.caldarel.apps.ninstadown.application.App;
import com.caldarel.apps.ninstadown.components.AppRater;
import com.caldarel.apps.ninstadown.components.ShareApp;
import com.caldarel.apps.ninstadown.receivers.StartServiceReceiver;
import com.caldarel.apps.ninstadown.services.ClipboardService;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IntentActivity extends AppCompatActivity {
    /**
     * Enabled by every successful page fetch. Disabled by paste() and by each save tap.
     */
    private static Button save;
    private static ProgressBar progressBar;
    private static ImageView isVideo, error;
    private EditText etUrl;
    private RoundedImageView ivImage;
    private Button paste;
    /**
     * Both stay null until a fetch succeeds, and each success resets them before parsing. save()
     * downloads the video only when image is also set.
     */
    private String video = null, image = null;
    private ShareApp share;
    private AppRater rate;
    private App app;
    /**
     * Holds the text last shared in or pasted. refresh() extracts links from this rather than from
     * the clipboard.
     */
    private String plainText = "";

    @Override
    protected void onPause() {
        super.onPause();
        // Runs every time the activity leaves the foreground, not only the first time.
        startService(new Intent(this, ClipboardService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent;
        PendingIntent pendingIntent;
        try {
            intent = new Intent(this, StartServiceReceiver.class);
            // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so only the alarm
            // set below fires from this intent.
            pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // 60 * 5 * 1000 = 300000 ms, so the broadcast repeats every five minutes. The first
            // one fires now and wakes the device.
            alarms.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), 60 * 5 * 1000, pendingIntent);

        } catch (Exception e) {
            // A failure here is only logged, and the rest of the setup still runs.
            e.printStackTrace();
        }

        app = (App) getApplication();
        etUrl = findViewById(R.id.url);
        ivImage = findViewById(R.id.image);
        error = findViewById(R.id.error);
        isVideo = findViewById(R.id.is_video);
        save = findViewById(R.id.save);
        paste = findViewById(R.id.paste);
        share = ShareApp.getInstance(this);
        rate = AppRater.getInstance(this);
        progressBar = findViewById(R.id.progressBar);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        String url;
        intent = getIntent();
        if (intent != null) {
            // The extra only marks this case; the text itself is read from preferences under the
            // same key. Every link that contains "instagram" starts its own fetch and overwrites
            // the text field.
            if (intent.getExtras() != null && intent.getExtras().containsKey("plainText")) {
                url = PreferenceManager.getDefaultSharedPreferences(this).getString("plainText", "");
                String[] urls = extractLinks(url);
                for (String s : urls) {
                    if (s.contains("instagram")) {
                        error.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        etUrl.setText(s);
                        getUrl(s);
                    }
                }
            } else if (intent.getExtras() != null && intent.getExtras().containsKey("url")) {
                // A url extra is used whole, with no link extraction, provided it contains
                // "instagram".
                url = intent.getExtras().getString("url");
                if (url != null && url.contains("instagram")) {
                    error.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    etUrl.setText(intent.getExtras().getString("url"));
                    getUrl(intent.getExtras().getString("url"));
                }
            } else {
                String action = intent.getAction();
                String type = intent.getType();
                // Handles only text/plain ACTION_SEND shares; other types and actions leave the
                // screen idle.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        plainText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        String[] urls = extractLinks(plainText);
                        for (String s : urls) {
                            if (s.contains("instagram")) {
                                error.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                etUrl.setText(s);
                                getUrl(s);
                            }
                        }
                    }
                }
            }
        }

        if (mAdView != null) {
            mAdView.loadAd(adRequest);
        }

        // The request below uses request code 1.
        if (ActivityCompat.checkSelfPermission(IntentActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale case, for a user who has declined before, only shows the message and
            // does not ask again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(IntentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();
                Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();

            } else {
                ActivityCompat.requestPermissions(IntentActivity.this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1, the one onCreate uses, stores whether the permission was granted. Every
        // other code stores false.
        switch (requestCode) {

            case 1: {
                // Stored as "per" in App's preferences: true only when a result exists and the
                // first one is granted.
                app.getPreferences().edit().putBoolean("per", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED).apply();
                break;
            }

            default:
                app.getPreferences().edit().putBoolean("per", false).apply();
                break;
        }

    }

    public static String[] extractLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links.toArray(new String[links.size()]);
    }

    /**
     * Shows the play marker over the thumbnail only when it loads. Either outcome hides the
     * spinner and re-enables paste, but the error view is left unchanged.
     */
    public void previewVideo(String image) {
        Picasso.with(this).load(image).into(ivImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                isVideo.setVisibility(View.VISIBLE);
                paste.setEnabled(true);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                isVideo.setVisibility(View.GONE);
                paste.setEnabled(true);
            }
        });
    }

    /**
     * Unlike previewVideo, a failed load shows the error view.
     */
    public void previewImage(String url) {
        Picasso.with(this).load(url).into(ivImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                isVideo.setVisibility(View.GONE);
                paste.setEnabled(true);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                isVideo.setVisibility(View.GONE);
                paste.setEnabled(true);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends an asynchronous GET request. Every outcome ends with the spinner hidden and paste
     * enabled again, either here or in the preview callbacks.
     */
    public void getUrl(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                paste.setEnabled(true);
                error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                error.setVisibility(View.GONE);
                // Clearing both fields stops tags from an earlier page from reaching save() when
                // this page lacks them.
                video = null;
                image = null;
                Document doc = Jsoup.parse(responseString);
                Elements meta = doc.getElementsByTag("meta");
                // pick the Open Graph image and video URLs from the page
                for (int i = 0; i < meta.size(); i++) {
                    Element el = meta.get(i);
                    // If a tag repeats, the last one wins.
                    if (el.attr("property").equals("og:image"))
                        image = el.attr("content");
                    else if (el.attr("property").equals("og:video"))
                        video = el.attr("content");
                }

                // A video post carries both tags, and the og:image is shown as its thumbnail.
                if (video != null && image != null) previewVideo(image);

                else if (image != null) previewImage(image);

                // With no og:image nothing is previewed, so the spinner hides and paste works
                // again here.
                else {
                    progressBar.setVisibility(View.GONE);
                    paste.setEnabled(true);
                }

                // Enabled even when no og:image was found. In that case a tap only disables the
                // button, since neither download branch runs.
                save.setEnabled(true);
            }
        });
    }

    public void save(View view) {
        // Without the storage permission DownloadManager can't write to Download/InstaDown: the
        // message is shown, nothing is saved and the button stays enabled.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "يجب ان تذهب الى اعدادات التطبيق وتقوم باعطاء صلاحية التخزين على الهاتف لكي تتمكن من استخدام التطبيق", Toast.LENGTH_LONG).show();
            return;
        }
        // Disabled before enqueuing, so one tap gives one request. Only the next successful fetch
        // enables it again.
        view.setEnabled(false);
        if (video != null && image != null) download(video, "video", "mp4");

        else if (image != null) download(image, "image", "jpg");
    }

    /**
     * The title is "video" or "image" plus the current time in milliseconds plus the extension.
     * Example: ("video", "mp4") saves to Download/InstaDown/Videos/video<millis>.mp4; any other
     * title goes to Pictures. The title and file name read the clock separately, so the two can
     * differ by a millisecond.
     */
    public void download(String url, String title, String ext) {
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        // Downloads run on Wi-Fi or mobile data, but not while roaming.
        req.setAllowedOverRoaming(false);
        req.setTitle(title + System.currentTimeMillis() + "." + ext);
        String fileTitle = File.separator + title + System.currentTimeMillis() + "." + ext;
        if (title.equals("video"))
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS
                    , File.separator + "InstaDown" + File.separator + "Videos" + fileTitle);
        else
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS
                    , File.separator + "InstaDown" + File.separator + "Pictures" + fileTitle);

        // Only the most recent extension and the enqueue id DownloadManager returned are kept on
        // App; each new download overwrites both.
        app.setExt(ext);
        app.setEnqueue(app.getDownloadManager().enqueue(req));
    }

    /**
     * The text field shows the clipboard, but the links come from plainText. It disables itself
     * and enables again only when no link containing "instagram" is found.
     */
    public void refresh(View view) {
        error.setVisibility(View.GONE);
        view.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        etUrl.setText(readFromClipboard());
        String[] urls = extractLinks(plainText);
        boolean fetched = false;
        for (String s : urls) {
            if (s.contains("instagram")) {
                error.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                etUrl.setText(s);
                getUrl(s);
                fetched = true;
            }
        }
        // With no post link nothing is fetched: the spinner hides and refresh works again.
        if (!fetched) {
            progressBar.setVisibility(View.GONE);
            view.setEnabled(true);
        }
    }

    public void paste(View view) {
        // Disabled at once, even when the clipboard holds no usable link.
        save.setEnabled(false);
        String clip = readFromClipboard();
        if (clip != null &&
                (clip.startsWith("http") || clip.startsWith("https"))
                && clip.contains("com") && clip.toLowerCase().contains("instagram")) {
            error.setVisibility(View.GONE);
            view.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            etUrl.setText(readFromClipboard());
            // Keeps the pasted link so a later refresh() can fetch it again.
            plainText = etUrl.getText().toString();
            getUrl(etUrl.getText().toString());
        }
    }

    /**
     * Returns "" when there is no clip or its first item has no text, because the catch absorbs
     * the exception thrown there.
     */
    public String readFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        String text = "";
        try {
            text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        } catch (Exception ignored) {
        }
        return text;
    }

    @Override
    public void onBackPressed() {
        // The share prompt comes before the rate prompt. Example: shared but not rated shows rate;
        // only when both are done does Back close the activity.
        if (share.isShared() && rate.isRated()) super.onBackPressed();
        else if (!share.isShared()) share.show();
        else if (!rate.isRated()) rate.show();
    }
}
