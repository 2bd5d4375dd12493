package com.calteto.dangdut.indonesia.full.streaming;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for StartApp and the tests: it starts the station stand-in, gives
 * the shadow MediaPlayer media info for the stations' streams, binds the screens to a real AudioService
 * and delivers the services the app starts to the real services (AudioService, the playlist managers,
 * SetRingtoneService, AudioCacheService, FileDownloader), and runs the main looper. It also does what a
 * user's hand does: taps rows and menu items.
 */
final class Host {
    /** Time a station stream takes to prepare. */
    static final int PREPARATION_MILLIS = 500;

    interface Condition {
        boolean holds();
    }

    private static AudioService audioService;
    private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static int startId;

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
                    return new ShadowMediaPlayer.MediaInfo(-1, PREPARATION_MILLIS);
                }
                return null;
            }
        });
        RUNNING.clear();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        audioService = controller.get();
        RUNNING.put(AudioService.class, controller);
        Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(bind));
    }

    static AudioService audioService() {
        return audioService;
    }

    /**
     * Opens a screen as the system does, and lets it settle.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        idle();
        return activity;
    }

    /**
     * Delivers the services started so far and runs the main looper until nothing more is due now.
     */
    static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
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
     * Runs the app until the condition holds (work of background threads arrives meanwhile).
     */
    static boolean waitFor(Condition condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            sleep(20);
        }
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + intent.getComponent(), e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // an IntentService handles the intent on its worker thread and stops itself when done
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Service service = controller.get();
            service.onStartCommand(intent, 0, ++startId);
            long deadline = System.currentTimeMillis() + 30000;
            while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep(10);
            }
            controller.destroy();
            return;
        }
        ServiceController<? extends Service> controller = RUNNING.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            RUNNING.put(type, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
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

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
