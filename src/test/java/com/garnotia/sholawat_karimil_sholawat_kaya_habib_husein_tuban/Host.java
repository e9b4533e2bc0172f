package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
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

    private ServiceController<? extends Service> controller(Class<? extends Service> type)
    {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Hands each recorded start to its service. */
    void startPending()
    {
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null)
        {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                controller(type).withIntent(intent).startCommand(0, ++startId);
            } catch(ClassNotFoundException e) {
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
            startPending();
            shadowOf(Looper.getMainLooper()).idle();
            if(done.getAsBoolean())
                return true;
            if(System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch(InterruptedException e) {
                return false;
            }
        }
    }
}
