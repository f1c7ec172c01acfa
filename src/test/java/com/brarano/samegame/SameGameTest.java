/*
 * Checks SameGame's static bridge methods against Robolectric's fake Android services and the stub
 * Egame and Cocos2d-x classes. Each test starts from a set-up SameGame activity, changes package
 * info, telephony, wifi or settings through shadows, then calls the static method. Native calls
 * show up as lines logged under cocos2dcpp. Work SameGame posts to the main looper only happens
 * once the looper is idled.
 */
package com.brarano.samegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import cn.egame.terminal.paysdk.EgamePay;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SameGameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<SameGame> controller;
    private SameGame game;

    /**
     * Runs create, start and resume for every test, so payActivity and getContext() refer to this
     * test's instance.
     */
    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(SameGame.class).setup();
        game = controller.get();
    }

    /** Runs the main looper, then gives what the native library logged: one name a call, in order. */
    static String nativeCalls() {
        // Idles first so messages posted by sendPaymentMsg or sendToastMsg run before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String calls = "";
        // Lines collect over the whole test, so a later call also returns earlier names unless
        // ShadowLog.clear() runs; no lines give the empty string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
            calls += item.msg + " ";
        }
        return calls.trim();
    }

    private ApplicationInfo appInfo() {
        // Returns the shadow manager's own mutable record, so edits to sourceDir or metaData reach
        // later SameGame lookups.
        return shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
    }

    @Test
    public void startsTheGameWithTheEngineView() {
        assertTrue(game.getApplication() instanceof SameApplication);
        assertSame(game, SameGame.payActivity);
        assertSame(game, SameGame.getContext());
        View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof Cocos2dxGLSurfaceView);
        // Reads GLSurfaceView's private chooser fields by reflection, expecting a 16-bit depth and
        // 8-bit stencil buffer from SameGame's view setup.
        Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
        assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
        controller.pause().resume();
    }

    @Test
    public void signatureIsTheHexOfTheFirstCertificateOrEmpty() throws Exception {
        File apk = tmp.newFile("game.apk");
        // The copied build archive has no signer certificate, so the first call must give the
        // empty string.
        Files.copy(new File("target/resources.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        appInfo().sourceDir = apk.getPath();
        assertEquals("", SameGame.getSignature());

        String keys = tmp.getRoot() + "/keys.p12";
        // Makes an RSA key pair with a self-signed certificate under alias a, then signs the
        // archive in place.
        run("keytool", "-genkeypair", "-keystore", keys, "-storepass", "secret", "-alias", "a",
                "-keyalg", "RSA", "-dname", "CN=a");
        run("jarsigner", "-keystore", keys, "-storepass", "secret", apk.getPath(), "a");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        byte[] cert = store.getCertificate("a").getEncoded();
        // Expects the certificate's DER bytes as lowercase hex, two digits a byte: bytes 0A FF
        // make BigInteger 2815, and "%04x" gives "0aff", keeping the leading zero BigInteger
        // drops.
        assertEquals(String.format("%0" + cert.length * 2 + "x", new BigInteger(1, cert)), SameGame.getSignature());
    }

    private static void run(String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/" + tool;
        System.arraycopy(args, 0, command, 1, args.length);
        // Uses the tool from the JDK running the tests and shows its output; a non-zero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void deviceIdFallsBackToWifiMacThenAndroidId() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE));
        // Each step empties the source above it: the device id wins first, then the wifi MAC once
        // the id is null, then ANDROID_ID once the MAC is null too.
        phone.setDeviceId("86001");
        assertEquals("86001", SameGame.getIMEI());

        phone.setDeviceId(null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("00:11:22:33:44:55");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("00:11:22:33:44:55", SameGame.getIMEI());

        shadowOf(wifi).setMacAddress(null);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        assertEquals("a1d", SameGame.getIMEI());
    }

    @Test
    public void channelIsTheManifestsElseTelecom() {
        // 10000000 comes from the manifest's EGAME_CHANNEL meta-data; a value of 0 and a missing
        // metaData bundle must both fall back to telecom.
        assertEquals("10000000", SameGame.getChannel());
        appInfo().metaData.putInt("EGAME_CHANNEL", 0);
        assertEquals("telecom", SameGame.getChannel());
        appInfo().metaData = null;
        assertEquals("telecom", SameGame.getChannel());
    }

    @Test
    public void packageAndVersionAreTheManifests() throws Exception {
        // The expected id differs from the Java package, so it comes from the build's manifest,
        // like both versions.
        assertEquals("migu.game.samegame.egame", SameGame.getPackageString());
        assertEquals("1.2", SameGame.getVersionString());
        assertEquals(3, SameGame.getVersionInt());
    }

    @Test
    public void toastsShowInTheOneSharedToast() {
        // showToast acts at once, while sendToastMsg only posts a message, hence the idle; both
        // must reuse the one static toast.
        SameGame.showToast("a");
        assertEquals("a", ShadowToast.getTextOfLatestToast());
        SameGame.sendToastMsg("b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", ShadowToast.getTextOfLatestToast());
        assertSame(SameGame.toast, ShadowToast.getLatestToast());
    }

    @Test
    public void unpaidPaymentToastsTheCodeAndCancels() {
        // Without a shadow the stub pay fails at once with NOT_PAID, which should toast that code
        // and call cancelPay.
        SameGame.sendPaymentMsg("x", 2);
        assertEquals("cancelPay", nativeCalls());
        assertEquals("支付失败: " + EgamePay.NOT_PAID, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installApkStartsTheInstallerOnlyForAnArchiveWithTheAppsSignatures() {
        String apk = game.getFilesDir() + "/samegame.apk";
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // Gives the installed app the signature bytes 01 02, the list archives are compared
        // against.
        packages.getInternalMutablePackageInfo(game.getPackageName()).signatures = new Signature[] {new Signature("0102")};
        // No archive info is registered for the path yet, so this must do nothing; the next call
        // sees a mismatching 03 04 signature, and both are covered below.
        SameGame.installApk();
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {new Signature("0304")};
        packages.setPackageArchiveInfo(apk, archive);
        SameGame.installApk();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // With matching signatures the view intent for the files-folder archive starts and the
        // process is killed.
        archive.signatures = new Signature[] {new Signature("0102")};
        SameGame.installApk();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(apk)), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void moreGamesAsksThePaySdk() {
        // The stub moreGame only logs under EgamePay, so its first line shows the call reached the
        // SDK.
        SameGame.openUrl();
        assertEquals("moreGame", ShadowLog.getLogsForTag("EgamePay").get(0).msg);
    }

    @Test
    public void exitWithConfirmationTellsNativeCodeOnlyOnConfirm() {
        // The stub dialog maps the negative button to cancel and the positive one to exit; only
        // exit should reach native code as confirmExitGame.
        SameGame.exitGame(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", nativeCalls());
        SameGame.exitGame(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("confirmExitGame", nativeCalls());
    }
}
