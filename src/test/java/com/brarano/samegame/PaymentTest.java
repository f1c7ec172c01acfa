/*
 * Drives SameGame's paid and cancelled payment paths by shadowing EgamePay.pay, whose stub always
 * fails. The shadow answers at once on the calling thread with the same params. It picks
 * paySuccess or payCancel from its static cancel flag, so the flag must be set before each
 * sendPaymentMsg. Results are read through SameGameTest.nativeCalls after the activity is built.
 */
package com.brarano.samegame;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Paid and cancelled answers, which only this test's shadow of the pay SDK gives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.AnsweringEgamePay.class)
public class PaymentTest {

    @Implements(EgamePay.class)
    public static class AnsweringEgamePay {
        static boolean cancel;

        @Implementation
        protected static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
            if (cancel) {
                listener.payCancel(params);
            } else {
                listener.paySuccess(params);
            }
        }
    }

    @Test
    public void paidChecksThePayStateAndCancelToastsAndCancels() {
        Robolectric.buildActivity(SameGame.class).setup();
        AnsweringEgamePay.cancel = false;
        SameGame.sendPaymentMsg("x", 2);
        assertEquals("checkPayState", SameGameTest.nativeCalls());

        // Drops the first round's log lines; nativeCalls reads every cocos2dcpp line, so without
        // this it would give "checkPayState cancelPay".
        ShadowLog.clear();
        AnsweringEgamePay.cancel = true;
        SameGame.sendPaymentMsg("x", 2);
        assertEquals("cancelPay", SameGameTest.nativeCalls());
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
    }
}
