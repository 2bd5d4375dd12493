package com.calteto.dangdut.indonesia.full.streaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Test plumbing that stands in for the system's service starts: each intent the app starts is
 * handed to a live instance of its service (created on first use, destroyed once it stops itself),
 * and every local broadcast is recorded as the main looper delivers it.
 */
final class StartedServices {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Every intent delivered to a service, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    StartedServices(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers started intents, reaps stopped services and runs the main looper until done is true. */
    void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                Service service = get(Class.forName(name).asSubclass(Service.class));
                lastStartIds.put(name, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            for (String name : new ArrayList<>(running.keySet())) {
                ShadowService shadow = shadowOf(running.get(name).get());
                if (!bound.contains(name) && shadow.isStoppedBySelf()
                        && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(name))) {
                    running.remove(name).destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder seen = new StringBuilder();
                for (Intent b : broadcasts) {
                    seen.append(b.getAction()).append(b.getExtras()).append('\n');
                }
                throw new AssertionError("timed out; broadcasts:\n" + seen);
            }
            Thread.sleep(5);
        }
    }

    /** A bound service lives on after it stops itself (the screens stay bound to AudioService). */
    void bind(Class<? extends Service> type) {
        bound.add(type.getName());
    }

    /** @return whether a started service that is not bound still runs (an IntentService still working) */
    boolean isBusy() {
        for (String name : running.keySet()) {
            if (!bound.contains(name)) {
                return true;
            }
        }
        return false;
    }

    Intent awaitBroadcast(final String action) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(action) != null;
            }
        });
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** LocalBroadcastManager outlives a test, so every receiver of this one goes with it. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
