/*
 * The start's example: plays the game script against AppActivity and nothing more. The README's start
 * command runs it alone (mvn test -Dtest=GameScript -Devents=FILE); the plain test run leaves it out.
 * It launches AppActivity under Robolectric as Android would, sends each line of the events file (the
 * event's name, a space, then its argument) to native through the bridge, prints what native dispatches
 * to the script as it comes, lets the work StrategoAI starts on its pool finish before the next line, and
 * destroys the activity at the end. The tests play the script through it too.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class GameScript {
    private static final Set<String> POOL_EVENTS = Set.of("getAIMove", "implementAIMove", "implementPlayerMove");

    /** How many tasks the events sent so far have put on StrategoAI's pool. */
    private static long poolTasks;

    final List<String> received = new CopyOnWriteArrayList<>();

    ActivityController<AppActivity> activity;

    GameScript launch() {
        JsbBridgeWrapper.getInstance().setScriptReceiver((event, arg) -> {
            System.out.println("native -> script: " + event + " " + arg);
            received.add(event + " " + arg);
        });
        activity = Robolectric.buildActivity(AppActivity.class).setup();
        return this;
    }

    /** Sends one event to native without waiting for the work it starts on StrategoAI's pool. */
    void post(String event, String arg) {
        System.out.println("script -> native: " + event + " " + arg);
        JsbBridgeWrapper.getInstance().triggerNativeEvent(event, arg);
        if (POOL_EVENTS.contains(event)) poolTasks++;
    }

    /** Sends one event to native and waits until the work that all events sent started on StrategoAI's pool is done. */
    void send(String event, String arg) throws Exception {
        post(event, arg);
        Field field = StrategoAI.class.getDeclaredField("pool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        while (pool.getCompletedTaskCount() < poolTasks) Thread.sleep(1);
    }

    /** What native dispatches to the script in answer to one event. */
    List<String> replies(String event, String arg) throws Exception {
        received.clear();
        send(event, arg);
        return new ArrayList<>(received);
    }

    @Test
    public void play() throws Exception {
        launch();
        for (String line : Files.readAllLines(Path.of(System.getProperty("events")))) {
            if (line.isBlank()) continue;
            int space = line.indexOf(' ');
            send(space < 0 ? line : line.substring(0, space), space < 0 ? "" : line.substring(space + 1));
        }
        activity.destroy();
    }
}
