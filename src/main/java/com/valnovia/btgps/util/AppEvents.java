/*
 * Groups the event types posted on the EventBus. Each nested class is empty and only gives its
 * bundle a distinct class, and subscribers are chosen by the posted event's class. A screen
 * therefore receives just the kinds it has handlers for, while all kinds share the bundle handling
 * inherited from BundleEvent.
 */
package com.valnovia.btgps.util;

import com.valnovia.btgps.service.BundleEvent;

/**
 * EventBus events that carry the service's status bundles to the screens, one class per kind.
 */
public class AppEvents extends BundleEvent {

    public static class BillingEvent extends AppEvents {
    }

    public static class RotationChangedEvent extends AppEvents {
    }

    public static class ConnectionEvent extends AppEvents {
    }

    public static class StatusEvent extends AppEvents {
    }

    public static class LocationEvent extends AppEvents {
    }

    public static class SatelliteEvent extends AppEvents {
    }

    public static class CompassEvent extends AppEvents {
    }

    public static class DataEvent extends AppEvents {
    }

    public static class ErrorEvent extends AppEvents {
    }

    public static class RefreshEvent extends AppEvents {
    }

    public static class ClientStatusEvent extends AppEvents {
    }
}
