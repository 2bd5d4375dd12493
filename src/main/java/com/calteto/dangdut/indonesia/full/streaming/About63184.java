/*
 * Builds an about screen from string resources. In onCreate it fills the name, title and HTML
 * description views and shows each one only when its string is non-empty. It also wires each link
 * icon to openUrl with its configured URL, revealing the shared button row when any URL is set.
 * openUrl sends a URL either through UrlUtils' special handler or its plain opener, and shows a
 * toast when opening fails. The ad container is filled both during onCreate and again on
 * onDelayedAdLoad, and parent reachability is checked through one static ParentChecker shared by
 * every instance.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About63184 extends AndromoActivity {
    /**
     * Static, so every instance of this activity uses the same checker; isParentReachable queries
     * it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * ID for this Activity; -1 until it is assigned in onCreate.
     */
    int activityId = -1;


    private int fallbackId = -1;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics use the fixed type "About" together with the localized title from resources.
        return "About";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.About63184_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates entirely to the shared checker, passing this activity as context.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.about_us_main);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs app-wide initialization before the id lookup and view setup that follow.
        AppInitializer.initialize(this);
        // Only replaces the -1 default, so an id already assigned before onCreate is kept rather
        // than overwritten.
        if (this.activityId == -1) {
            this.activityId = ActivityIdProvider.getActivityId(this);
        }

        setToolbarTitle(R.string.About63184_activity_title);

        TextView name = (TextView) findViewById(R.id.name);
        if (name != null) {
            String nameString = getString(R.string.About63184_name);
            // A non-empty string sets the text and forces the view visible; an empty one leaves
            // the view's text and visibility as the layout defines them.
            if (!nameString.equals("")) {
                name.setText(nameString);
                name.setVisibility(View.VISIBLE);
            }
        }
        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            String titleString = getString(R.string.About63184_title);
            if (!titleString.equals("")) {
                title.setText(titleString);
                title.setVisibility(View.VISIBLE);
            }
        }
        TextView description = (TextView) findViewById(R.id.description);
        if (description != null) {
            String descriptionString = getString(R.string.About63184_description);
            if (!descriptionString.equals("")) {
                // The resource is parsed as HTML so markup in it renders as styled text instead of
                // raw tags.
                description.setText(Html.fromHtml(descriptionString));
                description.setVisibility(View.VISIBLE);
            }
        }
        final RelativeLayout buttonLayout =
                (RelativeLayout) findViewById(R.id.buttonLayout);
        // Without the row container no icon is wired at all, even if its URL is set. Each icon
        // branch below makes the row visible again, so one non-empty URL is enough; for example,
        // only a website URL gives a visible row holding just that icon.
        if (buttonLayout != null) {
            ImageView facebook =
                    (ImageView) findViewById(R.id.aboutUsFacebook);
            if (facebook != null) {
                // Declared final so the anonymous click listener can capture it; the same pattern
                // repeats for each icon below.
                final String facebookUrl = getString(R.string.About63184_facebook);
                if (!facebookUrl.equals("")) {

                    buttonLayout.setVisibility(View.VISIBLE);
                    facebook.setVisibility(View.VISIBLE);
                    facebook.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            openUrl(facebookUrl);
                        }});
                }
            }
            ImageView twitter =
                    (ImageView) findViewById(R.id.aboutUsTwitter);
            if (twitter != null) {
                final String twitterUrl = getString(R.string.About63184_twitter);
                if (!twitterUrl.equals("")) {

                    buttonLayout.setVisibility(View.VISIBLE);
                    twitter.setVisibility(View.VISIBLE);
                    twitter.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            openUrl(twitterUrl);
                        }});
                }
            }
            ImageView linkedin =
                    (ImageView) findViewById(R.id.aboutUsLinkedIn);
            if (linkedin != null) {
                final String linkedinUrl = getString(R.string.About63184_linkedin);
                if (!linkedinUrl.equals("")) {

                    buttonLayout.setVisibility(View.VISIBLE);
                    linkedin.setVisibility(View.VISIBLE);
                    linkedin.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            openUrl(linkedinUrl);
                        }});
                }
            }
            ImageView googleplus =
                    (ImageView) findViewById(R.id.aboutUsGooglePlus);
            if (googleplus != null) {
                final String googleplusUrl = getString(R.string.About63184_googleplus);
                if (!googleplusUrl.equals("")) {

                    buttonLayout.setVisibility(View.VISIBLE);
                    googleplus.setVisibility(View.VISIBLE);
                    googleplus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            openUrl(googleplusUrl);
                        }});
                }
            }
            ImageView website =
                    (ImageView) findViewById(R.id.aboutUsWebsite);
            if (website != null) {
                final String websiteUrl = getString(R.string.About63184_website);
                if (!websiteUrl.equals("")) {

                    buttonLayout.setVisibility(View.VISIBLE);
                    website.setVisibility(View.VISIBLE);
                    website.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public final void onClick(View v) {
                            openUrl(websiteUrl);
                        }});
                }
            }
        }
        // Loads the ad into contentAdLayout; the cast result is passed on as found, even when the
        // layout has no such view.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the creation-time ad load into the same container once the base class signals a
        // delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);    }

    /**
     * Used by every icon listener set up in onCreate. Failures surface only as a short toast, so a
     * bad URL never ends the activity by these two routes.
     */
    public final void openUrl(String url) {
        // URLs flagged by UrlUtils go to openSpecialUrl, which reports success as a boolean; on
        // false the URL itself is formatted into the toast message.
        if (UrlUtils.needsSpecialHandling(url)) {
            boolean success = UrlUtils.openSpecialUrl(this, url);
            if (!success) {
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        } else {
            // For ordinary URLs only ActivityNotFoundException, meaning no installed app accepts
            // the URL, is caught; any other exception from UrlUtils.openUrl propagates.
            try {
                UrlUtils.openUrl(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
