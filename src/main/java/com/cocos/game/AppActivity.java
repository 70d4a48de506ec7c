/*
 * The game's activity. It keeps the running instance for the bridges that need an Activity, loads the
 * native library that holds the Stratego AI, and starts the script bridges: JsbBridgeWrapperIAP first,
 * since its start removes every listener, then StrategoAI.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {
    private static AppActivity appActivity;

    public static AppActivity getAppActivity() { return appActivity; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        System.loadLibrary("strategoai");
        JsbBridgeWrapperIAP.start();
        StrategoAI.start();
    }

    @Override
    protected void onDestroy() {
        JsbBridgeWrapperIAP.onDestroy();
        super.onDestroy();
    }
}
