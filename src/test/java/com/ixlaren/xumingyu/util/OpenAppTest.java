/*
 * Tests OpenApp under Robolectric against a local HTTP server that serves a fixed 20000-byte APK
 * and counts its requests. open either launches an installed package or downloads the APK into the
 * app's external Downloads folder and starts the system installer, showing a connecting dialog and
 * then a progress dialog. OpenApp reports through a main-looper handler whose Bundles land in
 * results. Because the download runs on another thread, the tests poll the main looper until a
 * result or dismissed dialog appears. Other cases cover the ask dialog, failed and chunked
 * downloads, and the alerts for an empty URL or no network.
 */
package com.ixlaren.xumingyu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    /**
     * Used as the package name and to name the saved file, PKG + ".apk".
     */
    private static final String PKG = "com.example.game";

    private final byte[] apk = new byte[20000];
    /**
     * Atomic because the server handler runs on the server's own thread; a count of zero proves
     * nothing was downloaded.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Bundle> results = new ArrayList<>();
    private HttpServer server;
    private String url;
    private Activity activity;
    private OpenApp openApp;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(apk);
        // Port 0 picks a free port, so the URL is built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";

        // setup() drives the Activity through its lifecycle, and its shadow records every activity
        // it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.getData());
            }
        };
        openApp = new OpenApp(activity, handler);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void openStartsAnInstalledApp() {
        ComponentName main = install();

        openApp.open(PKG, url);

        // Launch goes through the launcher activity registered by install(), with no request made
        // to the server.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(0, requests.get());
    }

    @Test
    public void openDownloadsAndInstallsAMissingApp() throws Exception {
        openApp.open(PKG, url);
        // The connecting dialog is shown right away, before any download result arrives.
        assertEquals("建立连接！请不要退出", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        assertInstalledFromDownload();
        // Once the download ends, the latest dialog is the progress dialog and it must already be
        // dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("下载中！请不要退出", shadowOf(progress).getTitle());
        assertFalse(progress.isShowing());
    }

    @Test
    public void installApkDownloadsEvenWhenInstalled() throws Exception {
        install();

        // Unlike open, installAPK downloads even though the package is installed.
        openApp.installAPK(PKG, url);

        assertInstalledFromDownload();
    }

    @Test
    public void askDialogDownloadsTheLastNamedAppOnOk() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // names the package while offline, as a caller does before asking
        shadowOf(cm).setActiveNetworkInfo(null);
        openApp.open(PKG, url);
        // The network is restored so the OK click can download.
        shadowOf(cm).setActiveNetworkInfo(network);

        openApp.CreatDialog(2, "游戏");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未安装应用(确定进行下载)", shadowOf(ask).getTitle());
        assertEquals("游戏", shadowOf(ask).getMessage());
        // Clicking OK must download the package and URL from the last open call.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertInstalledFromDownload();
    }

    @Test
    public void downloadEndsWhenItFailsOrHasNoLength() throws Exception {
        // a 404 fails the download, and its dialogs must not stay up
        openApp.open(PKG, url.replace("game.apk", "missing.apk"));
        // idleUntil gives up silently after its timeout, so the next line asserts the dialog
        // really closed.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed download sends no result message.
        assertTrue(results.isEmpty());

        // a chunked response has no length, and is installed when it ends
        server.createContext("/chunked.apk", exchange -> {
            // A length of 0 makes HttpServer use chunked encoding, so the response carries no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        openApp.open(PKG, url.replace("game.apk", "chunked.apk"));
        assertInstalledFromDownload();
    }

    @Test
    public void errorsShowAnAlertAndDownloadNothing() {
        // An empty URL gives an alert instead of a download.
        openApp.open(PKG, "");
        assertEquals("未安装应用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Clearing the active network makes the connectivity check fail.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openApp.open(PKG, url);
        assertEquals("没有可用网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Neither error may reach the server, leave a file or start any activity.
        assertEquals(0, requests.get());
        assertFalse(apkFile().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ComponentName install() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        // The package is registered with a launcher activity so a launch intent can be resolved
        // for it.
        pm.installPackage(info);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // MAIN plus LAUNCHER is the filter getLaunchIntentForPackage looks for.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        return main;
    }

    private File apkFile() {
        // Where the tests expect OpenApp to save the download.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), PKG + ".apk");
    }

    // The download runs on its own thread and posts its progress to the main looper.
    private void assertInstalledFromDownload() throws Exception {
        // Waits for the first result, then checks that no second one followed.
        idleUntil(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(4, results.get(0).getInt("result"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        // Matches the intent Util.installAPK builds: ACTION_VIEW, a file URI to the saved APK and
        // the package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apkFile()), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so posted messages
     * run, and returns even if the condition never came true.
     */
    private void idleUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
