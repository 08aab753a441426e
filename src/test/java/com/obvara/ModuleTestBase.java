/*
 * Robolectric base class for the module tests. Before each test it puts the static state of the
 * program's compiled classes back to its first-load values, then builds and starts ModuleCommon so
 * that its onCreate wires the modules afresh. Tests then play native code: send pushes JSON into
 * the bridge, and lastSent reads the bridge's record of outgoing messages.
 */
package com.obvara;

import com.easyndk.classes.AndroidNDKHelper;
import com.obvara.common.ModuleCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches ModuleCommon as Android does, and plays the native game's part through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

    /**
     * Maps each static field of the classes under target/classes to the value it held right after
     * its class first initialized; it is filled once per JVM.
     */
    private static Map<Field, Object> initialStatics;

    protected ActivityController<ModuleCommon> controller;
    protected ModuleCommon activity;

    @Before
    public void launchGame() throws Exception {
        // Runs before the activity is built, so that onCreate sees reset module state.
        resetStatics();
        controller = Robolectric.buildActivity(ModuleCommon.class).setup();
        activity = controller.get();
    }

    /**
     * Robolectric keeps the program's classes loaded from one test to the next: their static
     * state goes back to what it was at first load, as in a new process.
     */
    private static void resetStatics() throws Exception {
        if (initialStatics == null) {
            initialStatics = new HashMap<Field, Object>();
            // The path is relative to the working directory, so tests must run from the module
            // root where the build writes target/classes.
            Path classes = Paths.get("target", "classes");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(classes)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : files) {
                // For example, target/classes/com/obvara/common/LogWrapper.class becomes
                // com.obvara.common.LogWrapper; a nested class file keeps its dollar sign, which
                // Class.forName accepts.
                String name = classes.relativize(file).toString().replace(".class", "").replace('/', '.');
                // Passing true runs static initializers, so the snapshot records the values after
                // initialization.
                Class<?> type = Class.forName(name, true, ModuleTestBase.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        initialStatics.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
            Field field = entry.getKey();
            // Final fields cannot be reassigned, so a final collection or map is emptied in place
            // instead; it ends empty and is not refilled with whatever it held at first load.
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, entry.getValue());
            } else if (entry.getValue() instanceof Collection) {
                ((Collection<?>) entry.getValue()).clear();
            } else if (entry.getValue() instanceof Map) {
                ((Map<?, ?>) entry.getValue()).clear();
            }
        }
    }

    protected static void send(String group, String method, String json) throws Exception {
        AndroidNDKHelper.receiveNativeMessage(group, method, new JSONObject(json));
    }

    protected static void loadConfiguration(String json) throws Exception {
        send("ndk-receiver-configurationStorage-module", "___loadConfiguration___", json);
    }

    /** The last message sent to native code under that name, or null. */
    protected static AndroidNDKHelper.Message lastSent(String name) {
        AndroidNDKHelper.Message found = null;
        // Walks the whole list so that a later match replaces an earlier one.
        for (AndroidNDKHelper.Message message : AndroidNDKHelper.getSentMessages()) {
            if (message.name.equals(name)) {
                found = message;
            }
        }
        return found;
    }

    /** Runs what was posted to the main thread. */
    protected void idleMainThread() {
        shadowOf(activity.getMainLooper()).idle();
    }
}
