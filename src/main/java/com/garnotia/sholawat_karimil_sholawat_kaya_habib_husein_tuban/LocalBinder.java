package com.garnotia.sholawat_karimil_sholawat_kaya_habib_husein_tuban;

import android.os.Binder;

/**
 * Hands a service in this process to the clients that bind to it.
 */
public class LocalBinder<S> extends Binder
{
    private final S service;

    LocalBinder(S service)
    {
        this.service = service;
    }

    /**
     * Clients cast the binder they receive to this class. That works only within the same process.
     */
    S getService()
    {
        return service;
    }
}
