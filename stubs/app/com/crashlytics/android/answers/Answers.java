/*
 * Stand-in for the Answers kit (not served by the package registries): it records the custom
 * events it gets instead of sending them.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Answers extends Kit {
    private final List<String> events = new ArrayList<>();

    public static Answers getInstance() {
        return Fabric.kit(Answers.class);
    }

    public synchronized void logCustom(CustomEvent event) {
        events.add(event.getName());
    }

    /**
     * Answers has no counterpart to this; recorded events can be read back only in this stub.
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
