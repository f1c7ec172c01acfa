/*
 * Hosts the Cocos2d-x game activity and exposes static helpers that native game code calls for
 * device, package and signature data, toasts, payments, app updates and exit. onCreate must run
 * first, because it stores the activity, the context and a reusable Toast in static fields that
 * the helpers read. Payment and toast requests go through sendPaymentMsg and sendToastMsg, which
 * post to handlers that then call payment or showToast. Payment results flow back to native code
 * through checkPayState or cancelPay. The signature helpers read the first certificate of the
 * installed APK and render it as lowercase hex.
 */
package com.brarano.samegame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint("ShowToast")
public class SameGame extends Cocos2dxActivity {
    
    /**
     * Set in onCreate and null until then, so a static getter called earlier throws a
     * NullPointerException.
     */
    public static Context STATIC_REF = null;
    public static Activity payActivity = null;
            
    public static Toast toast;
    
    /**
     * Both handlers use the no-argument constructor, so they run on the looper of the thread that
     * first initializes this class, and messages posted from other threads are handled there.
     */
    public static Handler handlerPay = new Handler() {
        public void handleMessage(Message msg) {
            SameGame.payment((String)msg.obj, msg.what);
        }
    };
    public static Handler handlerToast = new Handler() {
        public void handleMessage(Message msg) {
            SameGame.showToast((String)msg.obj);
        }
    };
    
    static {
        // Loads the native game library when the class is initialized, before any native method
        // below can be called.
        System.loadLibrary("cocos2dcpp");
    }
    
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       payActivity = this;
       STATIC_REF = Cocos2dxActivity.getContext();
       // One Toast is reused by showToast, so a new message replaces the current text rather than
       // stacking toasts.
       toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
       EgamePay.init(this);
   }

   @Override
   public Cocos2dxGLSurfaceView onCreateView() {
       Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
       // SameGame should create stencil buffer
       glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
       return glSurfaceView;
   }
    
    public static Context getContext() {
        return STATIC_REF;
    }

    public static String getSignature() throws NameNotFoundException, IOException {
        PackageManager pm = SameGame.getContext().getPackageManager();
        PackageInfo pi = pm.getPackageInfo(SameGame.getContext().getPackageName(), 0);
        // Reads the certificate from the installed APK file at sourceDir, and returns "" if no
        // certificate could be read.
        return getSignaturesFromApk(pi.applicationInfo.sourceDir);
    }
    
    public static String getIMEI() {
        // Falls back in turn to the Wi-Fi MAC address and then ANDROID_ID whenever the previous
        // value is null or empty, so the result can still be empty.
        String device_id = ((TelephonyManager) SameGame.getContext().getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		if (TextUtils.isEmpty(device_id)) {
			device_id = ((WifiManager) SameGame.getContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		}
		if (TextUtils.isEmpty(device_id)) {
			device_id = Secure.getString(SameGame.getContext().getContentResolver(), Secure.ANDROID_ID);
		}
		return device_id;
    }
    
    public static String getChannel() {
    	// Kept when the EGAME_CHANNEL meta-data is missing or zero, or when reading it throws, for
    	// example when metaData is null because the app has no meta-data bundle.
    	String channelStr = "telecom";
    	try {
			ApplicationInfo appInfo = SameGame.getContext().getPackageManager()
					.getApplicationInfo(SameGame.getContext().getPackageName(), PackageManager.GET_META_DATA);
			int channelInt = appInfo.metaData.getInt("EGAME_CHANNEL", 0);
			if (channelInt != 0) {
				// A stored value of 1234 becomes the string "1234".
				channelStr = "" + channelInt;
			}
		} catch (Exception e) {
		}
		return channelStr;
    }

    public static String getPackageString() throws NameNotFoundException {
       PackageManager pm = SameGame.getContext().getPackageManager();
       PackageInfo pi = pm.getPackageInfo(SameGame.getContext().getPackageName(), 0);
       return pi.packageName;
    }

    public static String getVersionString() throws NameNotFoundException {
       PackageManager pm = SameGame.getContext().getPackageManager();
       PackageInfo pi = pm.getPackageInfo(SameGame.getContext().getPackageName(), 0);
       return pi.versionName;
    }

    public static int getVersionInt() throws NameNotFoundException {
       PackageManager pm = SameGame.getContext().getPackageManager();
       PackageInfo pi = pm.getPackageInfo(SameGame.getContext().getPackageName(), 0);
       return pi.versionCode;
    }
    
    public static void openUrl() {
    	// Opens no URL itself; it delegates to EgamePay.moreGame with the activity stored in
    	// onCreate.
    	EgamePay.moreGame(payActivity);
    }
    
    /**
     * Requires the toast created in onCreate; callers on other threads go through sendToastMsg
     * instead.
     */
    public static void showToast(String text) {
    	toast.setText(text);
    	toast.show();
    }
    
    public static void installApk() {
        String fileName = Cocos2dxHelper.getCocos2dxWritablePath() + "/samegame.apk";
        Log.d("cocos2d-x debug info", "Now installApk: " + fileName);
        // Only an APK signed with the same signatures as the running app is handed to the
        // installer.
        if (!hasMatchingSignature(fileName)) {
            Log.d("cocos2d-x debug info", "installApk skipped, signature does not match: " + fileName);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
        SameGame.getContext().startActivity(intent);
        // The installer activity is started before the process is terminated, so the intent is
        // sent while the context is still alive.
        Cocos2dxHelper.terminateProcess();
    }

    private static boolean hasMatchingSignature(String apkPath) {
        try {
            PackageManager pm = SameGame.getContext().getPackageManager();
            PackageInfo own = pm.getPackageInfo(SameGame.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo apk = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so the number and the order of the
            // signatures must both match, and an unreadable or unsigned archive yields false.
            return apk != null && apk.signatures != null && apk.signatures.length > 0
                    && Arrays.equals(own.signatures, apk.signatures);
        } catch (NameNotFoundException e) {
            return false;
        }
    }
    
    public static void payment(String toolsAlias, int price) {
    	// price is used only in this log line, and the SDK receives just toolsAlias.
    	Log.d("cocos2d-x debug info", "Now payment: " + toolsAlias + "[" + price + "元]");
    	//---支付要传的参数---  
    	HashMap<String, String> payParams = new HashMap<String, String>();  
    	payParams.put("toolsAlias", toolsAlias);
    	//---调用爱游戏的支付接口---
    	EgamePay.pay(payActivity, payParams , new EgamePayListener() {
			@Override
			public void payCancel(Map<String, String> params) {
				// Cancel and failure both show a toast and report to native code through the same
				// cancelPay call, while only success reaches checkPayState.
				showToast("支付取消");
				cancelPay();
			}

			@Override
			public void payFailed(Map<String, String> params, int errorInt) {
				showToast("支付失败: " + errorInt);
				cancelPay();
			}

			@Override
			public void paySuccess(Map<String, String> params) {
				checkPayState();
			}
		});
    }
    
    // Cocos2dx实现的静态native方法
    private static native void checkPayState();
    /**
     * Implemented in the native library loaded in the static block.
     */
    private static native void cancelPay();
    private static native void confirmExitGame();
    
    public static void sendPaymentMsg(String toolsAlias, int price) {
    	Message msg = new Message();
        // The price travels in what and the alias in obj, and handlerPay reads them back in that
        // order to call payment.
        msg.what = price;
        msg.obj = toolsAlias;
        handlerPay.sendMessage(msg);
    }
    public static void sendToastMsg(String text) {
    	Message msg = new Message();
        msg.obj = text;
        handlerToast.sendMessage(msg);
    }
    
    /* 从APK中读取签名 */
    private static String getSignaturesFromApk(String APKFilePath) throws IOException {
		// Any exception while reading is swallowed and results in "", but the finally block still
		// closes the JarFile.
		JarFile jarFile = new JarFile(new File(APKFilePath));
		try {
			JarEntry jarEntry = jarFile.getJarEntry("AndroidManifest.xml");
			byte[] readBuffer = new byte[8192];
			Certificate[] certs = loadCertificates(jarFile, jarEntry, readBuffer);
			if ((certs != null) && (certs.length != 0)) {
				return toCharsString(certs[0].getEncoded());
			}
		} catch (Exception e) {
        } finally {
			jarFile.close();
		}
		return "";
	}

    /* 获得所有证书 */
	private static Certificate[] loadCertificates(JarFile jarFile, JarEntry jarEntry, byte[] readBuffer) {
		Certificate[] certificates = null;
		try {
			InputStream is = jarFile.getInputStream(jarEntry);
			while (is.read(readBuffer, 0, readBuffer.length) != -1);
			is.close();
			if (jarEntry != null) {
				// Stays null if the entry is unsigned.
				certificates = jarEntry.getCertificates();
			}
		} catch (IOException e) {
        }
		return certificates;
	}

    /* 转换后的字符串 */
	private static String toCharsString(byte[] sig) {
		// Encodes each byte as two lowercase hex digits, high nibble first, so the result is twice
		// the input length.
		final int N = sig.length;
		char[] text = new char[N * 2];
		for (int j = 0; j < N; j++) {
			byte v = sig[j];
			// The & 0xf drops the sign bits left by the arithmetic shift: (byte)0xAB is -85, and
			// -85 >> 4 is -6, which & 0xf gives 10, written as 'a'; -85 & 0xf gives 11, written as
			// 'b', so the byte becomes "ab".
			int d = (v >> 4) & 0xf;
			text[j * 2] = (char) (d >= 10 ? ('a' + d - 10) : ('0' + d));
			d = v & 0xf;
			text[j * 2 + 1] = (char) (d >= 10 ? ('a' + d - 10) : ('0' + d));
		}
		return new String(text);
	}

    
    @Override
    protected void onPause() {
         super.onPause();
    }

    @Override
    protected void onResume() {
         super.onResume();
    }
    
    public static void exitGame(int _iDirect) {
        // An argument of 1 exits the VM at once without the SDK dialog. Any other value lets
        // EgamePay ask first: only confirming calls native confirmExitGame, and cancel does
        // nothing.
        if (_iDirect == 1) {
            System.exit(0);
        } else {
            EgamePay.exit(payActivity, new EgameExitListener() {
				@Override
				public void exit() {
					confirmExitGame();
				}
				@Override
				public void cancel() {}
            });
    	}
    }
}
