/*
 * Plays the part of the Android system around a screen under Robolectric. The constructor clears
 * the process-wide LocalBroadcastManager, creates AudioCacheService and AudioService and registers
 * their binders so that bindService reaches them, and makes every media source last TRACK_MS.
 * Services that the app starts are queued by the shadow application; deliver takes them in order
 * and calls onStartCommand either on the two bound services or on one instance per IntentService
 * class, built on first use. run repeats delivery and idles every worker looper and the main
 * looper until no start is left, and the static lists name the screens that the parameterized
 * tests cover.
 */
package com.valnetia.suaraheroml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services as Android would while a test drives a screen: bindService reaches the
 * live AudioService and AudioCacheService, and every startService is delivered, to those two
 * through onStartCommand and to each IntentService (managers, downloader, cache files, ringtone)
 * through one instance and its worker thread. Every media source plays for TRACK_MS.
 */
final class ScreenHost {
    /**
     * 5000 ms, which the playback test's time display shows as "0:05".
     */
    static final int TRACK_MS = 5000;

    /** The screens that came with their activity: the screen tests run every job on each of them. */
    static final String[] SCREENS = {"Audio452090", "Audio452092", "Audio452094", "Audio452097",
            "Audio452098", "Audio452099", "Audio452104", "Audio452107"};

    /** The screens written for the build: their list, playback and track info are tested. */
    static final String[] WRITTEN_SCREENS = {"Audio452096", "Audio452101", "Audio452106"};

    /** The parameters of a test of every job: each screen's name. */
    static List<Object[]> screens() {
        // One single-element array per screen, as the runner needs for a one-argument constructor.
        List<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    /** The parameters of a test of a job that the written screens have too. */
    static List<Object[]> allScreens() {
        // screens() builds a new list on every call, so adding the written screens here leaves
        // other callers' lists unchanged.
        List<Object[]> screens = screens();
        for (String screen : WRITTEN_SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    /** The screen's activity class. */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> type(String screen) {
        try {
            // The activity class shares the screen's name in the app package; an unknown name
            // becomes an IllegalArgumentException carrying the name.
            return (Class<? extends Activity>) Class.forName("com.valnetia.suaraheroml." + screen);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(screen, e);
        }
    }

    /** The screen's asset folder, as its code names it: Audio4520xx/playlist_878680_495624_4520xx. */
    static String folder(String screen) {
        // "Audio452090" gives "Audio452090/playlist_878680_495624_452090": everything after
        // "Audio" is appended to the fixed folder prefix.
        return screen + "/playlist_878680_495624_" + screen.substring("Audio".length());
    }

    /** The intents that the app only binds with, as class:action. */
    private static final java.util.Set<String> BINDS = new java.util.HashSet<>(java.util.Arrays.asList(
            AudioCacheService.class.getName() + ":null",
            AudioService.class.getName() + ":com.valnetia.suaraheroml.audio.action.START"));

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache;
    final ServiceController<AudioService> audio;
    /**
     * One instance per IntentService class name, kept for the host's life; the LinkedHashMap makes
     * run idle the workers in the order they were created.
     */
    private final Map<String, Service> workers = new LinkedHashMap<>();
    /**
     * Grows across every delivery, so each onStartCommand receives a new start id.
     */
    private int startId;

    ScreenHost() {
        // LocalBroadcastManager outlives a test: the screens of earlier tests must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        cache = bind(AudioCacheService.class);
        audio = bind(AudioService.class);
        // Every source reports a duration of TRACK_MS and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    /** The cache is bound by its class alone; any other bind (AudioService's actions) reaches the player. */
    private <S extends Service> ServiceController<S> bind(Class<S> type) {
        // create() calls onCreate once, and this same instance then serves both binds and starts.
        ServiceController<S> controller = Robolectric.buildService(type).create();
        ComponentName name = new ComponentName(app, type);
        // The cache's binder is registered for an intent that names only its class; AudioService's
        // is registered by component, so a bind with any action reaches the same binder, and
        // onBind is called once with an empty intent.
        if (type == AudioCacheService.class) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name,
                    controller.get().onBind(new Intent()));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
        }
        return controller;
    }

    /** Starts the screen from the launcher and lets it load its playlist. */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen);
        ActivityController<A> controller = Robolectric.buildActivity(screen, launcher).setup();
        // Running the host lets the services the screen starts at launch finish, which loads its
        // playlist before the controller is returned.
        run();
        return controller;
    }

    /** Delivers every started service and lets the workers and the main thread run until all is done. */
    void run() {
        // Delivery and idling repeat because handling one start can start further services, and
        // the loop ends only when nothing is left in the queue.
        do {
            deliver();
            for (Service worker : workers.values()) {
                // mServiceLooper is the IntentService's own looper, and idling it runs the intents
                // that onStartCommand queued there.
                shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Delivers the started services without waiting for the workers. */
    void deliver() {
        // Idling the main looper first lets pending main-thread work make its startService calls
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent from the queue, whereas run only peeks at it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (BINDS.contains(name + ":" + intent.getAction())) {
                continue; // Robolectric lists each bindService among the started services too.
            }
            Service service = name.equals(AudioService.class.getName()) ? audio.get()
                    : name.equals(AudioCacheService.class.getName()) ? cache.get() : worker(name);
            service.onStartCommand(intent, 0, ++startId);
            // Idling after each start lets its main-thread effects happen before the next start is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private Service worker(String name) {
        Service worker = workers.get(name);
        if (worker == null) {
            try {
                // create() runs the service's onCreate once, and the service is then reused for
                // every later start.
                worker = Robolectric.buildService((Class<? extends IntentService>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                // A started class that cannot be loaded fails the test.
                throw new IllegalStateException(e);
            }
            workers.put(name, worker);
        }
        return worker;
    }

    /** Lets playback time pass. */
    void play(long millis) {
        // Moving the main looper's clock forward fires whatever playback had scheduled in that
        // window, such as a track's end, and the run then delivers any starts that this causes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }
}
