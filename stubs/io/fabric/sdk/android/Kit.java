package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class (see Fabric).
 */
public abstract class Kit {
}
