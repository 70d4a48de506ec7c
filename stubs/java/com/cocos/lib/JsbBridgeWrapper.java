/*
 * Stand-in for the Cocos engine's script bridge, which no registry serves. It keeps the native
 * listeners of each named event and hands what native dispatches to whatever plays the script side.
 * The engine's other half is here only as triggerNativeEvent (the script sending an event to native)
 * and setScriptReceiver (the script receiving what native dispatches), for the example and the tests.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class JsbBridgeWrapper {
    public interface ScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static final JsbBridgeWrapper instance = new JsbBridgeWrapper();

    private final Map<String, List<ScriptEventListener>> listeners = new HashMap<>();

    private volatile BiConsumer<String, String> scriptReceiver = (event, arg) -> { };

    public static JsbBridgeWrapper getInstance() { return instance; }

    public void addScriptEventListener(String event, ScriptEventListener listener) {
        listeners.computeIfAbsent(event, name -> new ArrayList<>()).add(listener);
    }

    public void removeAllListenersForEvent(String event) { listeners.remove(event); }

    public void removeAllListeners() { listeners.clear(); }

    public void dispatchEventToScript(String event, String arg) { scriptReceiver.accept(event, arg); }

    /** The script sends an event: each native listener of that name gets the argument, in the order added. */
    public void triggerNativeEvent(String event, String arg) {
        for (ScriptEventListener listener : new ArrayList<>(listeners.getOrDefault(event, List.of()))) {
            listener.onScriptEvent(arg);
        }
    }

    /** The script side receives each event and argument that native dispatches. */
    public void setScriptReceiver(BiConsumer<String, String> receiver) { scriptReceiver = receiver; }
}
