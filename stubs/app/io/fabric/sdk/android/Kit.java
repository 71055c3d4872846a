/*
 * Stand-in for Fabric's kit base class (not served by the package registries).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
