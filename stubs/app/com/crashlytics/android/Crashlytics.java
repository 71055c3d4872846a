/*
 * Stand-in for the Crashlytics kit (not served by the package registries): it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
