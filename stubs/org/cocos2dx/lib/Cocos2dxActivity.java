/*
 * Stand-in for the Cocos2d-x engine's activity. The engine (its GL view, renderer and native
 * library) is not part of this repository: there is no GL thread here, so runOnGLThread runs the
 * task at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
