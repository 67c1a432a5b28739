/*
 * One AudioCacheService is bound for all six screens. After each screen is set up, the loop drains
 * the services it started and passes each IntentService to TestSupport.handle, so the screen's
 * items are loaded before they are printed.
 */
package com.nordeto.taeyeonmusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, with Robolectric as the Android host: opens each of the six screens,
 * does what Android would do for it (hands it the cache service's binder, runs the services that
 * it starts) and prints each screen's title and tracks.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void openEachScreen() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), cache.onBind(null));
        for (Class<? extends AlbumActivity> screen : java.util.Arrays.asList(Audio471013.class, Audio472452.class,
                Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class)) {
            AlbumActivity activity = Robolectric.buildActivity(screen).setup().get();
            TestSupport.idle();
            // Takes started services until none remain, so those started by one screen are not
            // left for the next.
            for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                // Started services that are not IntentServices are taken off the queue but not
                // run.
                if (IntentService.class.isAssignableFrom(service)) {
                    TestSupport.handle(service.asSubclass(IntentService.class), started);
                }
            }
            System.out.println(activity.getTitle());
            // Printed after the started services have run, so the printed list includes what they
            // loaded.
            for (AudioItem item : activity.items) {
                System.out.println("  " + item.title + " - " + item.description + " (" + item.url + ")");
            }
        }
    }
}
