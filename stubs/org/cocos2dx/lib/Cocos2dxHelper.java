/*
 * Stand-in for the Cocos2d-x engine's helper: the app's files folder as the writable path, and
 * the end of this process.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
