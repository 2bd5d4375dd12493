/*
 * Runs as a JUnit test so that Robolectric supplies the Android runtime, and takes its steps from
 * system properties in a fixed order. start opens screens, taps rows, picks menus and moves time
 * forward through Host. After each step, show prints the screen's texts, the player state, any
 * dialog texts, the latest toast and any activities started since. settle waits through Host until
 * no progress dialog is showing. The run ends by laying the window out at 480 by 800 pixels and
 * drawing it, with any showing dialog on top, into a PNG.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: builds the launcher, prints the texts its
 * screen shows and writes a screenshot to target/screenshot.png. With -Dopen=TITLE it taps that
 * row of the launcher and shows the screen it opens instead (-Dautoplay=N opens it with the
 * AutoPlayTrack extra). On that screen, in this order: -Dtap=N taps row N; -Dpress=pause,play,...
 * presses the player buttons; -Dmenu=TITLE,... picks options menu items; -Dcontext=N:TITLE picks
 * the item TITLE of row N's context menu. After each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        // visible() attaches the window, so the views can later be measured and drawn.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // The loop does not stop at a match, so every row whose item equals the title is
            // clicked.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (open.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            String autoplay = System.getProperty("autoplay");
            if (autoplay != null && !autoplay.isEmpty()) {
                // Parsed as an int; a value that is not a number throws NumberFormatException.
                intent.putExtra("AutoPlayTrack", Integer.parseInt(autoplay));
            }
            // The intent's component class is loaded by name and must be an Activity subclass, so
            // Host.open can build that screen with the same intent.
            activity = Host.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent);
            // Moves Host's clock forward by twice PREPARATION_MILLIS before the first print.
            Host.advance(2 * Host.PREPARATION_MILLIS);
        }
        // A null step makes the heading the activity's title.
        show(activity, null);
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            Host.tapRow(activity, Integer.parseInt(tap));
            show(activity, "tap row " + tap);
            Host.advance(2 * Host.PREPARATION_MILLIS);
            show(activity, "a second later");
        }
        for (String button : list("press")) {
            // Each name is a view id name resolved in the app's package; for example "pause"
            // becomes R.id.pause.
            activity.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName()))
                    .performClick();
            Host.advance(2 * Host.PREPARATION_MILLIS);
            show(activity, "press " + button);
        }
        for (String title : list("menu")) {
            Host.menu(activity, title);
            settle();
            show(activity, "menu " + title);
        }
        String context = System.getProperty("context");
        if (context != null && !context.isEmpty()) {
            // Splits at the first colon, so "3:Delete" gives row 3 and title "Delete"; a value
            // without a colon makes substring throw.
            int colon = context.indexOf(':');
            Host.contextMenu(activity, Integer.parseInt(context.substring(0, colon)), context.substring(colon + 1));
            settle();
            show(activity, "context menu of row " + context);
        }
        View root = activity.getWindow().getDecorView();
        // Exact measure specs fix the root at 480 by 800 pixels, matching the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // the dialog on top, over a dimmed screen
            canvas.drawColor(0x99000000);
            View window = dialog.getWindow().getDecorView();
            // 440 wide leaves a 20-pixel margin on each side; the height may grow up to 760.
            window.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, 440, window.getMeasuredHeight());
            // Centres the dialog: a measured height of 300 gives a y offset of (800 - 300) / 2 =
            // 250, and x = 20 centres 440 within 480.
            canvas.translate(20, (800 - window.getMeasuredHeight()) / 2);
            window.draw(canvas);
        }
        // The path is relative to the working directory, so a target directory must exist there.
        FileOutputStream out = new FileOutputStream("target/screenshot.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/screenshot.png");
    }

    private static String[] list(String property) {
        String value = System.getProperty(property);
        // For example, "pause,play" gives {"pause", "play"}; a missing or empty property gives an
        // empty array, so the loop is skipped.
        return value == null || value.isEmpty() ? new String[0] : value.split(",");
    }

    /**
     * Waits for the work a step started elsewhere (the stations, the playlist manager) to come back.
     */
    private static void settle() {
        Host.waitFor(new Host.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Also holds when there is no dialog at all, since instanceof is false for null.
                return !(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
        // After that, one more second of Host time passes.
        Host.advance(1000);
    }

    private static void show(Activity activity, String step) {
        System.out.println("== " + (step == null ? activity.getTitle() : step));
        System.out.print(Host.texts(activity.getWindow().getDecorView()));
        // The player line is printed only when Host has an audio service and the screen has
        // music_controls.
        if (Host.audioService() != null && activity.findViewById(R.id.music_controls) != null) {
            System.out.println("[player: " + Host.audioService().getState() + "]");
        }
        String dialog = Host.dialogTexts();
        if (dialog.length() > 0) {
            System.out.print("[dialog]\n" + dialog);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            // Resetting keeps the same toast from being printed again at the next step.
            ShadowToast.reset();
        }
        Intent started;
        // Drains every recorded start, printing its action and EXTRA_TEXT, as for a share intent.
        while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("[sent] " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
