/*
 * Binder that holds a reference to its service, so a client bound in the same process can call it
 * directly. The returned Service must be cast to reach its own methods.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to the app's own screens: it gives them the running service.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
