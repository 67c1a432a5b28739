/*
 * Gives tests the pieces of Android delivery that Robolectric leaves out: it only records service
 * starts and queues main-thread work. Tests call record before the code under test so receivers
 * exist when broadcasts are sent. They then read recorded starts with nextStarted, run the
 * service's work directly with handle, and flush main-looper work with idle or await.
 */
package com.nordeto.taeyeonmusicofalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app under Robolectric, which only records started services.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers what is posted to the main thread, local broadcasts included. */
    static void idle() {
        // Local broadcasts are posted to the main looper, so receivers registered by record only
        // see them after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks before each sleep: 1000 rounds of 10 ms caps the wait at about 10 seconds, and a
        // condition already true costs no sleep.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Re-checked so a condition met by the last idle still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Records the local broadcasts with these actions, as they are delivered. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without this, intents that carry the default category would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The next recorded start of a service of this class (others are passed over), or null. */
    static Intent nextStarted(Class<? extends Service> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Creates the service and runs its work for the intent on this thread, then idles. */
    static <T extends IntentService> T handle(Class<T> service, Intent intent) {
        // Only onCreate runs; onStartCommand is skipped, so the service's own worker thread never
        // takes the intent.
        T instance = Robolectric.buildService(service, intent).create().get();
        handle(instance, intent);
        return instance;
    }

    static void handle(IntentService instance, Intent intent) {
        try {
            // onHandleIntent is protected, so reflection is needed; exceptions it throws arrive as
            // InvocationTargetException and are rethrown below as AssertionError.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(instance, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Delivers broadcasts the work sent before the caller inspects them.
        idle();
    }
}
