/*
 * Shows a four-page introduction the first time the app runs, then hands over to IntentActivity.
 * The "help" preference decides whether the introduction appears at all; when it is false the
 * activity closes straight away. A ViewPager shows the pages, and four indicator views plus one
 * button follow the selected page. Tapping the button runs start(), which moves to the next page
 * or, on the last page, stores help=false and opens IntentActivity.
 */
package com.caldarel.apps.ninstadown;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.caldarel.apps.ninstadown.adapters.ViewPagerAdapter;

public class HelpActivity extends AppCompatActivity {
    /**
     * Set only on the help branch of onCreate; start() reads it without a check, so it relies on
     * that branch having run.
     */
    ViewPager viewPager;
    /**
     * device1 to device4 mark pages 0 to 3. The text on start decides whether start() moves to the
     * next page or leaves.
     */
    private Button start, device1, device2
            , device3, device4;

    /**
     * API levels above Honeycomb and below KitKat only reset the flags to visible. From KitKat on,
     * the navigation bar is hidden. At Honeycomb and below nothing is changed.
     */
    public void fullScreen() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for newer devices
            View decorView = getWindow().getDecorView();
            // With the sticky immersive flag, an edge swipe shows the bars for a moment and they
            // hide again without the flag being reset.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true means a first install with no stored value shows the introduction.
        final boolean help = prefs.getBoolean("help", true);
        if (help) {
            // requestWindowFeature has to come before setContentView, or Android throws. Keep this
            // order.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen();
            setContentView(R.layout.activity_help);
            viewPager = findViewById(R.id.view_pager);
            device1 = findViewById(R.id.device1);
            device2 = findViewById(R.id.device2);
            device3 = findViewById(R.id.device3);
            device4 = findViewById(R.id.device4);
            start = findViewById(R.id.start);

            if (viewPager != null) {
                viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Maps the page index to one selected indicator and the button text.
                        // Example: swiping to page 3 sets the text to start, so the next tap
                        // leaves instead of advancing. Any position outside 0 to 3 changes
                        // nothing.
                        switch (position) {
                            case 0:
                                start.setText(R.string.next);
                                device1.setBackgroundResource(R.drawable.selected);
                                device2.setBackgroundResource(R.drawable.un_selected);
                                device3.setBackgroundResource(R.drawable.un_selected);
                                device4.setBackgroundResource(R.drawable.un_selected);
                                break;
                            case 1:
                                start.setText(R.string.next);
                                device1.setBackgroundResource(R.drawable.un_selected);
                                device2.setBackgroundResource(R.drawable.selected);
                                device3.setBackgroundResource(R.drawable.un_selected);
                                device4.setBackgroundResource(R.drawable.un_selected);
                                break;
                            case 2:
                                start.setText(R.string.next);
                                device1.setBackgroundResource(R.drawable.un_selected);
                                device2.setBackgroundResource(R.drawable.un_selected);
                                device3.setBackgroundResource(R.drawable.selected);
                                device4.setBackgroundResource(R.drawable.un_selected);
                                break;
                            case 3:
                                start.setText(R.string.start);
                                device1.setBackgroundResource(R.drawable.un_selected);
                                device2.setBackgroundResource(R.drawable.un_selected);
                                device3.setBackgroundResource(R.drawable.un_selected);
                                device4.setBackgroundResource(R.drawable.selected);
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        } else {
            // Finishing first keeps this activity off the back stack, so Back from IntentActivity
            // does not return to the introduction.
            finish();
            startActivity(new Intent(this, IntentActivity.class));
        }
    }

    /**
     * Compares the button text with the next string to choose the action. Example: on page 1 the
     * text is next, so the pager moves to item 2, which fires onPageSelected(2). On page 3 the
     * text is start, so the else branch runs.
     */
    public void start(View view) {
        String next = getResources().getString(R.string.next);
        if (start.getText().equals(next)) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Once stored, the next onCreate reads false and goes straight to IntentActivity.
            prefs.edit().putBoolean("help", false).apply();
            finish();
            startActivity(new Intent(this, IntentActivity.class));
        }
    }
}
