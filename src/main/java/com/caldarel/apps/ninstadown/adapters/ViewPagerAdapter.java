/*
 * Supplies the help pager with one page per entry of LINES: getCount reports the array length, and
 * getItem builds a new Page for each position whose arguments hold that position's string resource
 * id under "line". Page inflates the help layout and sets that string as its text. Because the id
 * travels in the arguments rather than a constructor, the framework can restore it when it
 * recreates a page.
 */
package com.caldarel.apps.ninstadown.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.apps.ninstadown.R;

/**
 * The four onboarding pages of HelpActivity, one help line each.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * The array order is the page order, and adding an entry adds a page, because getCount returns
     * its length.
     */
    private static final int[] LINES = {R.string.help_copy, R.string.help_preview,
            R.string.help_save, R.string.help_folder};

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // A position outside 0..3 throws ArrayIndexOutOfBoundsException, so callers must stay
        // below getCount.
        args.putInt("line", LINES[position]);
        Fragment page = new Page();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return LINES.length;
    }

    /**
     * Page stays public static with only the default constructor, so the fragment manager can
     * rebuild it from its class and arguments.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_help, container, false);
            ((TextView) view.findViewById(R.id.help_text)).setText(getArguments().getInt("line"));
            return view;
        }
    }
}
