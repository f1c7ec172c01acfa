/*
 * Stand-in for the Egame pay SDK, a billing service that is not part of this project. It never
 * pays: every payment fails with NOT_PAID. There is no store for more games, so that is only
 * logged; exit asks in a plain dialog.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Map;

public class EgamePay {

    public static final int NOT_PAID = -1;

    public static void init(Activity activity) {
    }

    public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
        // Fails every call at once with NOT_PAID, where the real SDK runs a billing flow that can
        // succeed or be cancelled.
        listener.payFailed(params, NOT_PAID);
    }

    public static void moreGame(Activity activity) {
        Log.d("EgamePay", "moreGame");
    }

    public static void exit(Activity activity, final EgameExitListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.exit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancel();
                    }
                })
                .show();
    }
}
