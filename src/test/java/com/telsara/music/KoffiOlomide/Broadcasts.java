/*
 * Records local broadcasts and runs started services the way Android would. listen registers a
 * receiver on the LocalBroadcastManager singleton. await pumps the main looper until a matching
 * intent arrives. runNext pops the next started service, builds it and calls its onHandleIntent on
 * the test thread. reset must run before each test so the singleton starts empty.
 */
package com.telsara.music.KoffiOlomide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the local broadcasts of the given actions, and runs the services that a service
 * started, as Android would.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Every intent received, in arrival order; FileDownloaderTest reads it directly.
     */
    final List<Intent> received = new ArrayList<>();

    /**
     * Drops the receivers of earlier tests' services: the manager is a static singleton that
     * outlives each test's application.
     */
    static void reset() throws Exception {
        // Nulling the private static field makes the next getInstance build a fresh manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts carrying
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The last broadcast of the action, idling the main looper while background work (an
     * AsyncTask) may still post it; null after five seconds.
     */
    Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 500; ++i) {
            // LocalBroadcastManager delivers through a main-thread handler, so nothing reaches
            // onReceive until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            // Scanning from the end returns the latest match when the action arrived more than
            // once.
            for (int j = received.size() - 1; j >= 0; --j) {
                if (action.equals(received.get(j).getAction())) {
                    return received.get(j);
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Runs the next service that was started, which must be of the given class, and idles the
     * main looper for its answers.
     */
    static void runNext(Class<?> serviceClass) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Object service = Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), intent)
                .create().get();
        // getDeclaredMethod finds onHandleIntent only if the class itself declares it;
        // setAccessible opens it since it may not be public.
        Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Called synchronously, so the service's work is done before runNext returns.
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
