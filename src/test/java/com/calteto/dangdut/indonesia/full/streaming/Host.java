package com.calteto.dangdut.indonesia.full.streaming;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calteto.dangdut.indonesia.full.streaming.stations.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for StartApp and the tests: it starts the station stand-in, gives
 * the shadow MediaPlayer media info for the stations' streams, binds the screens to a real AudioService,
 * has the services the app starts (AudioService, the playlist managers, SetRingtoneService,
 * AudioCacheService, FileDownloader) run by the real services through StartedServices, and runs the
 * main looper. It also does what a
 * user's hand does: taps rows and menu items.
 */
final class Host {
    /** Time a station stream takes to prepare. */
    static final int PREPARATION_MILLIS = 500;
    /** A live stream does not end; a day stands for that. */
    private static final int STREAM_MILLIS = 24 * 60 * 60 * 1000;

    interface Condition {
        boolean holds();
    }

    private static StartedServices services;
    private static AudioService audioService;
    private static final List<ActivityController<? extends Activity>> OPENED =
            new ArrayList<ActivityController<? extends Activity>>();
    /** The dialogs the screens have shown with showDialog. */
    private static final List<Dialog> MANAGED = new ArrayList<Dialog>();

    private Host() {
    }

    /**
     * Starts the stations and the real AudioService that the screens bind to.
     */
    static void start() throws Exception {
        StationServer.startOnce();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String uri = sourceText(source);
                if (uri.startsWith("http://127.0.0.1:" + StationServer.PORT + "/stream/")
                        || uri.startsWith("http://127.0.0.1:" + StationServer.PORT_WITHOUT_STATUS + "/stream/")) {
                    return new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, PREPARATION_MILLIS);
                }
                return null;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        services = new StartedServices();
        audioService = services.get(AudioService.class);
        services.bind(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * Closes the screens opened and ends the services (the app's receivers go with them).
     */
    static void stop() {
        for (ActivityController<? extends Activity> controller : OPENED) {
            controller.pause().stop().destroy();
        }
        OPENED.clear();
        MANAGED.clear();
        if (services != null) {
            services.destroyAll();
            services = null;
        }
    }

    static AudioService audioService() {
        return audioService;
    }

    /**
     * @return the actions of the intents the app has started services with so far
     */
    static List<String> startedActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : services.started) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Opens a screen as the system does, and lets it settle.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        OPENED.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Delivers the services started, waits for those still working (a playlist manager, say) and runs the
     * main looper, until nothing more is due now.
     */
    static void idle() {
        dismissRemovedDialogs();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null
                        && !services.isBusy();
            }
        });
    }

    /**
     * Lets time pass on the main looper (a stream's preparation, the position updates), delivering services.
     */
    static void advance(long millis) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * Runs the app until the condition holds: the services started meanwhile are delivered, and the work
     * of background threads (the playlist managers, the track info tasks) comes back.
     */
    static void waitFor(final Condition condition) {
        try {
            services.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    dismissRemovedDialogs();
                    return condition.holds();
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric's Activity.removeDialog forgets a managed dialog without dismissing it, as the
     * system does: the host dismisses the screens' dialogs that removeDialog took away.
     */
    private static void dismissRemovedDialogs() {
        List<Dialog> current = new ArrayList<Dialog>();
        for (ActivityController<? extends Activity> controller : OPENED) {
            current.addAll(managedDialogs(controller.get()).values());
        }
        for (Dialog dialog : MANAGED) {
            if (dialog.isShowing() && !current.contains(dialog)) {
                dialog.dismiss();
            }
        }
        MANAGED.addAll(current);
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Dialog> managedDialogs(Activity activity) {
        try {
            Field f = ShadowActivity.class.getDeclaredField("dialogForId");
            f.setAccessible(true);
            return (Map<Integer, Dialog>) f.get(shadowOf(activity));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps row n of a screen's list.
     */
    static void tapRow(Activity screen, int n) {
        rowView(screen, n).performClick();
        idle();
    }

    /**
     * Long-presses row n of a screen's list and picks the context menu item with this title.
     */
    static void contextMenu(Activity screen, int n, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(screen, n).createContextMenu(menu);
        MenuItem item = find(menu, title);
        screen.onContextItemSelected(item);
        idle();
    }

    /**
     * Picks the options menu item with this title.
     */
    static void menu(Activity screen, String title) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        screen.onOptionsItemSelected(find(menu, title));
        idle();
    }

    /**
     * @return the titles of a menu's items
     */
    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new IllegalArgumentException("No menu item '" + title + "' in " + titles(menu));
    }

    static View rowView(Activity screen, int n) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + n);
        }
        return holder.itemView;
    }

    /**
     * @return the texts the view and its visible children show, one a line
     */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        texts(view, b);
        return b.toString();
    }

    private static void texts(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /**
     * @return the texts of the dialog on top, or "" if none shows
     */
    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    private static String sourceText(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(source));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
