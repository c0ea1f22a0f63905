/*
 * Base class for the app's Robolectric tests. It starts one BackendServer per test class from a
 * test data file and a key store file. Before the first test it snapshots the static fields of the
 * listed app classes, and it writes them back before every test. After each test it cancels the
 * map timers and waits until background work and the main looper have stayed quiet for 100 ms.
 * Subclasses open the main screen with launch or launchMap, feed location fixes with fix, and
 * drive the main looper with idle and waitFor.
 */
package com.draveno.weathernotify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.draveno.weathernotify.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against the backend stand-in, with the app's static state as it was before the
 * first test, and opens the main screen as a phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final double LAT = 39.1;
    static final double LNG = -94.6;
    static BackendServer backend;
    /**
     * Only these classes get their static fields reset; any other class keeps its state from one
     * test to the next.
     */
    private static final Class<?>[] STATEFUL = {AppSettings.class, AppConfig.class, AppContext.class, MapController.class,
            WeatherObsManager.class, WxAlertManager.class, WxCellManager.class, SubscriptionManager.class, AlertStore.class,
            BillingManager.class, FeatureFlags.class};
    private static Map<Field, Object> initialState;

    protected Application application;
    protected LocationManager locationManager;
    protected ActivityController<MainActivity> controller;
    /**
     * JUnit builds a new instance for each test, so this count starts at 0 in every test.
     */
    private int fixes;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(Paths.get("src/test/resources/test-data.json"), Paths.get("target/backend.p12"), "changeit");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void restoreState() throws Exception {
        // The snapshot is taken in the first restoreState call, before that test has touched
        // anything. The LinkedHashMap keeps the fields in the order they were read, so they are
        // restored in that order too.
        if (initialState == null) {
            initialState = new LinkedHashMap<>();
            for (Class<?> type : STATEFUL) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        // copy unwraps atomics and copies collections and arrays, so later changes
                        // to the live objects do not alter the snapshot.
                        initialState.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) {
            Field field = entry.getKey();
            Object now = field.get(null);
            Object then = entry.getValue();
            // Atomics and arrays are restored inside the existing objects, because other code
            // holds references to them and a final field cannot be reassigned. Other non-final
            // fields are reassigned. Final fields of any other type, such as a final map, are left
            // untouched.
            if (now instanceof AtomicBoolean) ((AtomicBoolean) now).set((Boolean) then);
            else if (now instanceof AtomicInteger) ((AtomicInteger) now).set((Integer) then);
            else if (now instanceof AtomicReference) ((AtomicReference<Object>) now).set(copy(then));
            else if (now != null && then != null && now.getClass().isArray()) System.arraycopy(then, 0, now, 0, Array.getLength(then));
            else if (!Modifier.isFinal(field.getModifiers())) field.set(null, then);
        }
        application = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Object copy(Object value) {
        if (value instanceof AtomicBoolean) return ((AtomicBoolean) value).get();
        if (value instanceof AtomicInteger) return ((AtomicInteger) value).get();
        // The value held in an AtomicReference is copied recursively.
        if (value instanceof AtomicReference) return copy(((AtomicReference<?>) value).get());
        if (value instanceof Map) return new HashMap<>((Map<?, ?>) value);
        // These copies are shallow, so the elements are shared with the live object. A Map comes
        // back as a HashMap, which does not keep the original order.
        if (value instanceof Collection) return new ArrayList<>((Collection<?>) value);
        if (value != null && value.getClass().isArray()) {
            // The new array gets the same component type, so a String[] stays a String[] and can
            // be copied back into the live array.
            Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
            System.arraycopy(value, 0, array, 0, Array.getLength(value));
            return array;
        }
        return value;
    }

    @After
    public void stopTimers() {
        // Lets this test's requests finish now, so that their callbacks don't run in the next test.
        // A timer started meanwhile (a map that came up late) is cancelled too, and a timer task
        // that was running at its cancel gets 100 ms to start its request.
        long[] quietSince = {0};
        waitFor(() -> {
            for (java.util.Timer timer : new java.util.Timer[]{MapController.initTimer, MapController.timestampsTimer, MapController.animationTimer}) {
                if (timer != null) timer.cancel();
            }
            // The cast assumes AsyncTask's pool is a ThreadPoolExecutor. Quiet means no pool
            // thread is busy and the main looper has nothing due.
            boolean quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy pass resets the clock. For example, quiet at 0 ms, busy at 50 ms and quiet
            // again at 60 ms means the wait ends no sooner than 160 ms.
            if (!quiet) quietSince[0] = 0;
            else if (quietSince[0] == 0) quietSince[0] = System.currentTimeMillis();
            return quiet && System.currentTimeMillis() - quietSince[0] >= 100;
        });
        // Ending the connection means the next test starts with no billing client.
        if (BillingManager.billingClient != null) BillingManager.endConnection();
        // Clears any default uncaught-exception handler a test installed, so it cannot catch
        // failures in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Opens the main screen with the location permission granted and GPS on, as a user would.
     */
    protected MainActivity launch() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Opens the main screen and waits until the map is initialised from the server's config.
     */
    protected MainActivity launchMap() {
        MainActivity activity = launch();
        // layerOverlay is set only once addLayer has a frame time for the selected layer. This
        // therefore waits through the config reply, map initialisation and the first frame-times
        // request.
        waitFor(() -> MapController.layerOverlay != null);
        return activity;
    }

    protected void fix(double latitude, double longitude) {
        // The fix gets a bearing of 0.
        fix(latitude, longitude, 0);
    }

    protected void fix(double latitude, double longitude, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        // A second apart, as the app asks for fixes: the location manager drops a closer one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 1_000_000_000L);
        shadowOf(locationManager).simulateLocation(location);
        // The listener was registered on the main looper, so idling runs onLocationFix before fix
        // returns.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 seconds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Each pass idles the looper, tests the condition and only then checks the deadline, so
        // the condition gets one last check after 10 s before the failure. Passes are spaced about
        // 10 ms apart.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
