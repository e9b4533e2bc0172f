package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs the services that the app starts, one instance a class
 * as the system would, and hands AudioCacheService's binder to bindService.
 */
final class Host
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * The binder comes from the same AudioCacheService instance that startPending sends starts to,
     * so bound clients and started commands reach one object.
     */
    Host()
    {
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        return (S) controller(type).get();
    }

    /**
     * computeIfAbsent keeps one created controller per class, so each later start of that class
     * goes to the running instance.
     */
    private ServiceController<? extends Service> controller(Class<? extends Service> type)
    {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Destroys the services, so that none of their receivers outlives the test. */
    void destroy()
    {
        for(ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        // Cleared so a later service() call builds a fresh instance instead of returning a
        // destroyed one.
        services.clear();
    }

    /** Hands each recorded start to its service. */
    void startPending()
    {
        Intent intent;
        // Each call takes one recorded start off the queue, so starts recorded while one is
        // handled are delivered in this same call.
        while((intent = shadowOf(app).getNextStartedService()) != null)
        {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId counts across all services from 1, so no two starts share an id.
                controller(type).withIntent(intent).startCommand(0, ++startId);
            } catch(ClassNotFoundException e) {
                // A start for a class missing from the classpath fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts what is recorded and runs the main looper until done holds, for ten seconds at most. */
    boolean runUntil(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 10_000;
        while(true)
        {
            // Runs before idling because either step can give the other new work: a start may post
            // to the looper, and a receiver may start a service.
            startPending();
            shadowOf(Looper.getMainLooper()).idle();
            if(done.getAsBoolean())
                return true;
            // Checked after done, so a condition met at the deadline still counts as success.
            if(System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch(InterruptedException e) {
                // An interrupt ends the wait like a timeout, and the flag is not restored.
                return false;
            }
        }
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> listen(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for(String action : actions)
            filter.addAction(action);
        // Lets broadcasts that carry the default category match; those with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, and the receiver stays registered until the test
        // ends.
        return received;
    }

    /** Runs until a broadcast with the action is among those received, and returns it. */
    Intent await(List<Intent> received, String action)
    {
        // Returns null if the ten-second wait runs out.
        runUntil(() -> find(received, action) != null);
        return find(received, action);
    }

    static Intent find(List<Intent> received, String action)
    {
        // Iterates over a copy, so a receiver adding to the list meanwhile cannot break the loop.
        // The first match wins.
        for(Intent intent : new ArrayList<>(received))
            if(action.equals(intent.getAction()))
                return intent;
        return null;
    }
}
