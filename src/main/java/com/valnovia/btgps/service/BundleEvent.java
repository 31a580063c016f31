package com.valnovia.btgps.service;

import android.os.Bundle;

/**
 * Bundle event is the super class for EventBus messages that contain a bundle.
 * Generally this is used outgoing Android messages via ServiceEventForwarder.
 */

public class BundleEvent {

    /**
     * Payload object.
     */
    public Bundle bundle;

}
