/*
 * Drives the launcher and the About screen through Robolectric. openFromLauncher builds
 * MainActivity, takes the ListView that is the content view's first child and clicks the row whose
 * adapter item equals the given title. It then returns the intent that the click started, which
 * the shadow recorded instead of launching. The tests build About63184 either from that intent or
 * directly, then check its texts, where its link views lead and what its up action does.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    static Intent openFromLauncher(String title) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Expects the list to be the first child of the content frame.
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // The view argument is null, and both position and id are i.
                list.performItemClick(null, i, i);
                return shadowOf(launcher).getNextStartedActivity();
            }
        }
        // Reached only when no adapter item equals the title.
        throw new AssertionError("launcher does not list " + title);
    }

    @Test
    public void launcherOpensAboutWithItsTexts() {
        Intent intent = openFromLauncher("About");
        About63184 about = Robolectric.buildActivity(About63184.class, intent).setup().get();
        assertEquals("Dangdut Indonesia Radio", ((TextView) about.findViewById(R.id.name)).getText().toString());
        // The title view must be shown, not just the name.
        assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
        TextView description = (TextView) about.findViewById(R.id.description);
        assertTrue(description.getText().toString().startsWith("Listen to dangdut radio stations"));
    }

    @Test
    public void aboutLinksOpenTheirUrlsAndTheEmptyOneIsHidden() {
        About63184 about = Robolectric.buildActivity(About63184.class).setup().get();
        // The Twitter view must open its url with ACTION_VIEW.
        about.findViewById(R.id.aboutUsTwitter).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/twitter", web.getDataString());
        // The website view must start a SENDTO with a mailto address.
        about.findViewById(R.id.aboutUsWebsite).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:radio@example.com", mail.getDataString());
        // The Google Plus view must be hidden with GONE.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());
    }

    @Test
    public void upFromAboutReturnsToTheLauncher() {
        ActivityController<About63184> controller = Robolectric.buildActivity(About63184.class).setup();
        About63184 about = controller.get();
        // Selecting the home id must be handled, start MainActivity and finish About.
        assertTrue(about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(about).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(about.isFinishing());
    }
}
