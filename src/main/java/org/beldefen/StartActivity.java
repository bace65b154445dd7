/*
 * Shows a swipeable intro of three pages in a ViewPager, with one PlaceholderFragment per page.
 * The skip button records that the intro has been seen, so that SplashActivity stops routing here,
 * and then moves on to RegistrationActivity. The toolbar is installed as the action bar but
 * hidden, so the options menu set up here has no visible bar to appear in.
 */
package org.beldefen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.beldefen.Classes.AppSettings;

public class StartActivity extends AppCompatActivity {

    private SectionsPagerAdapter sectionsAdapter;
    private ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar still acts as the support action bar after this, but it is hidden, so the
        // intro fills the screen.
        toolbar.setVisibility(View.GONE);


        // FragmentPagerAdapter keeps the fragments it creates in the given manager, so getItem is
        // called only when a page is first needed.
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsAdapter);






        // Skip is the only exit shown here. Swiping to the last page does not mark the intro as
        // seen.
        Button skipButton = (Button)findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than "null" stops SplashActivity from opening this screen again.
                AppSettings.prefs.putString(StartActivity.this,"firstTime","true");
                Intent intent = new Intent(StartActivity.this, RegistrationActivity.class);
                startActivity(intent);
                // Finishing stops the back button from returning to the intro.
                finish();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        /**
         * The page number goes into the arguments bundle and not a field, because the framework
         * restores a fragment's arguments when it recreates it.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_start, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Formats the page number into R.string.section_format, which gives each page a
            // numbered label.
            textView.setText(getString(
                    R.string.section_format, getArguments().getInt("section_number")));
            return rootView;
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            // Positions start at 0 while the labels start at 1: position 0 gets section 1 and
            // position 2 gets section 3.
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * This must agree with the pages the pager may request. getItem accepts any position, so
         * this count alone fixes how many pages exist.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

    }

}
