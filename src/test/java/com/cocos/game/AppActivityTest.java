/*
 * Launches AppActivity through GameScript and checks three things: the package's launch intent
 * names this class; both bridges answer (initializeDLL from the AI, hasSubscription from IAP); and
 * destroying the activity leaves hasSubscription with no reply.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launcherStartsBothBridgesAndDestroyingItRemovesTheIAPListeners() throws Exception {
        GameScript script = new GameScript().launch();
        AppActivity activity = script.activity.get();
        assertSame(activity, AppActivity.getAppActivity());
        assertEquals(AppActivity.class.getName(),
                activity.getPackageManager().getLaunchIntentForPackage("com.cocos.game").getComponent().getClassName());
        // Both bridges answering confirms the start order. Had StrategoAI started first,
        // JsbBridgeWrapperIAP.start would have removed its initializeDLL listener.
        assertEquals(List.of("initializeDLL 1"), script.replies("initializeDLL", ""));
        assertEquals(List.of("hasSubscription false"), script.replies("hasSubscription", ""));

        script.activity.destroy();
        assertEquals(List.of(), script.replies("hasSubscription", ""));
    }
}
