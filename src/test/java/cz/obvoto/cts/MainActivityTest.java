/*
 * Robolectric tests of MainActivity cover scanner broadcasts turned into readBarCode JavaScript
 * calls, DataWedge profile setup after a profile list reply, camera scan results, and the page's
 * JavaScript bridge. They also cover verified APK updates, connection errors with snackbar retry,
 * hardware keys, pausing and download links. Each test launches the activity through the base
 * class helpers. It then checks the WebView's last loaded URL, its reload count, or the intents
 * and toasts that Robolectric shadows recorded.
 */
package cz.obvoto.cts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Prace MainActivity: sken, profily DataWedge, most Android, aktualizace, kamera a chyby stranky
 */
@Config(shadows = ShadowViewToast.class)
public class MainActivityTest extends AppTest {

    @Test
    public void scanCallsReadBarCodeInPage() {
        MainActivity activity = start();
        setTopActivity(MainActivity.class);

        // The Java literal is A'B\1; the expected call escapes the quote as \' and doubles the
        // backslash, so the page gets valid single-quoted JavaScript.
        broadcast(scan("A'B\\1", "LABEL-TYPE-CODE128"));
        assertEquals("javascript:readBarCode('A\\'B\\\\1','LABEL-TYPE-CODE128')", webView(activity).getLastLoadedUrl());

        // DataWedge pred verzi 6.3
        broadcast(new Intent("com.dwexample.ACTION")
                .putExtra("com.motorolasolutions.emdk.datawedge.source", "scanner")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "8594001")
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13"));
        // Old-style extras arriving under an arbitrary action still reach readBarCode with data
        // and label type.
        assertEquals("javascript:readBarCode('8594001','LABEL-TYPE-EAN13')", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void profileListReplyConfiguresDataWedge() {
        // The camera is registered before start, so the camera button is visible until a DataWedge
        // reader is detected.
        addCamera();
        MainActivity activity = start();
        MainActivity.WebAppInterface page = bridge(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraButtonM).getVisibility());
        assertEquals("false", page.isBarcodeReader());
        // Clearing earlier broadcasts makes sentToDataWedge count only what the profile list reply
        // causes.
        shadowOf(app).clearBroadcastIntents();
        setTopActivity(MainActivity.class);

        broadcast(new Intent("com.symbol.datawedge.api.RESULT_ACTION")
                .putExtra("com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST", new String[] {"Profile0 (default)", "cts"}));

        // Receiving a profile list marks the device as a barcode reader and hides the camera
        // button.
        assertEquals("true", page.isBarcodeReader());
        assertEquals(View.GONE, activity.findViewById(R.id.cameraButtonM).getVisibility());
        List<Intent> sent = sentToDataWedge();
        // vychozi profil dostane jen nastaveni ctecky, ostatni ctyri i vystup intentem a klavesnici
        assertEquals(1 + 4 * 3 + 1, sent.size());
        assertNull(params(sent, "Profile0 (default)", "INTENT"));
        assertEquals(activity.getString(R.string.activity_intent_filter_action),
                params(sent, "cts", "INTENT").getString("intent_action"));
        // Keystroke output is off for cts, so scans reach the app as intents and not as typed
        // keys.
        assertEquals("false", params(sent, "cts", "KEYSTROKE").getString("keystroke_output_enabled"));
        assertEquals("true", params(sent, "cts", "BARCODE").getString("decoder_dotcode"));
        // Decoder sets differ per profile: dotcode is on for cts but off for ean, and ean13 is off
        // for tabak.
        assertEquals("false", params(sent, "tabak", "BARCODE").getString("decoder_ean13"));
        assertEquals("1", params(sent, "tabak-kontinual", "BARCODE").getString("scanning_mode"));
        assertEquals("false", params(sent, "ean", "BARCODE").getString("decoder_dotcode"));
        // The switch to cts is sent after all SET_CONFIG intents, so it comes last.
        assertEquals("cts", sent.get(sent.size() - 1).getStringExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE"));

        // A bridge call from the page switches the profile; its SWITCH_TO_PROFILE intent is the
        // newest one sent.
        page.changeBarReaderProfile("tabak");
        List<Intent> after = sentToDataWedge();
        assertEquals("tabak", after.get(after.size() - 1).getStringExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE"));
    }

    @Test
    public void cameraScanSendsCodeAndCancelClosesMenu() {
        addCamera();
        // ShadowMediaPlayer needs media info for each source it plays; this provider returns a
        // default one for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity activity = start();

        activity.findViewById(R.id.cameraButtonM).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Capture.class.getName(), capture.getComponent().getClassName());

        // Camera results carry no label type, so readBarCode gets only the escaped code 'KOD\'1'.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "KOD'1"));
        assertEquals("javascript:readBarCode('KOD\\'1')", webView(activity).getLastLoadedUrl());

        // A cancelled camera scan shows a toast and closes the page menu.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals("Skenování kamerou ukončeno", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:closeMenu()", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void bridgeShowsToastAndPlaysSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity activity = start();
        MainActivity.WebAppInterface page = bridge(activity);

        // <br/> becomes a newline, turning "Hotovo<br/>2 ks" into "Hotovo\n2 ks", and the third
        // argument sets the text colour.
        page.showToast("Hotovo<br/>2 ks", "#dff0d8", "#3c763d");
        TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("Hotovo\n2 ks", text.getText().toString());
        assertEquals(Color.parseColor("#3c763d"), text.getCurrentTextColor());
        assertEquals("1.0002", page.getAppVersion());

        // An unknown sound name creates no player; a known name plays the matching R.raw resource.
        page.notificationSound("neexistuje");
        assertNull(activity.mMediaPlayer);
        page.notificationSound("notification");
        assertEquals(R.raw.notification, shadowOf(activity.mMediaPlayer).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mMediaPlayer).getState());
    }

    @Test
    public void downloadedUpdateIsOfferedOnlyWhenSignedLikeApp() throws Exception {
        ActivityController<MainActivity> controller = startController();
        MainActivity activity = controller.get();
        // Activities from startup are cleared so later checks see only install intents.
        shadowOf(app).clearNextStartedActivities();
        File apk = new File(activity.getExternalFilesDir(null), "terminal.apk");
        // A stale terminal.apk must exist so the test can show that starting a download deletes
        // it.
        assertTrue(apk.createNewFile());

        bridge(activity).downloadFileToDevice(SERVER + "/terminal.apk");
        assertFalse(apk.exists());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The file is recreated to act as the finished download that the completion broadcast
        // inspects.
        assertTrue(apk.createNewFile());
        PackageManager pm = app.getPackageManager();
        // The installed app gets one signature and the archive a different one, so the first
        // completion must not offer an install.
        Signature own = new Signature("0102030405");
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {own};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature("0a0b0c")};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With matching signatures the same broadcast opens the package installer.
        archive.signatures = new Signature[] {own};
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through a FileProvider content URI with a read grant, not as a file
        // path.
        assertEquals("content://cz.obvoto.fileprovidercts/updates/terminal.apk", install.getDataString());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // zavrena aktivita uz stazeni neposloucha
        controller.destroy();
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lostConnectionHidesPageAndRetries() {
        MainActivity activity = startWithServer(SERVER);
        WebView view = activity.findViewById(R.id.webView);
        WebViewClient client = webView(activity).getWebViewClient();

        // A connect error followed by the page finishing hides the WebView and offers a snackbar
        // retry.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "", SERVER + "/sklad");
        client.onPageFinished(view, SERVER + "/sklad");
        assertEquals(View.INVISIBLE, view.getVisibility());
        clickRetry(activity);
        // The retry reloads the exact failing URL.
        assertEquals(SERVER + "/sklad", webView(activity).getLastLoadedUrl());

        // A finish after the retry, with no new error, shows the page again.
        client.onPageFinished(view, SERVER + "/sklad");
        assertEquals(View.VISIBLE, view.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a plain page finish hides the view, and the retry reloads
        // instead of loading a URL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onPageFinished(view, SERVER);
        assertEquals(View.INVISIBLE, view.getVisibility());
        clickRetry(activity);
        assertEquals(1, webView(activity).getReloadInvocations());
    }

    @Test
    public void keysAndLeavingTheAppCallThePage() {
        ActivityController<MainActivity> controller = startController();
        MainActivity activity = controller.get();
        // The activity starts with the navigation bar hidden.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // F8 reloads the page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F8));
        assertEquals(1, webView(activity).getReloadInvocations());

        // Back needs both key down and key up, is passed to the page, and does not finish the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:clickBackButton();", webView(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // Pausing the activity opens the page menu through clickMenu.
        controller.pause();
        assertEquals("javascript:clickMenu()", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void downloadLinkOpensWithActionView() {
        MainActivity activity = start();
        shadowOf(app).clearNextStartedActivities();

        // A download link opens with ACTION_VIEW for the same URL.
        webView(activity).getDownloadListener().onDownloadStart(SERVER + "/export.pdf", "", "", "application/pdf", 10);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SERVER + "/export.pdf", opened.getDataString());
    }

    /**
     * Camera id 0 is registered with the CameraManager shadow so the activity finds a camera at
     * start.
     */
    private void addCamera() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * Idling the main looper first lets the snackbar appear; idling after the click runs the retry
     * work that was posted.
     */
    private void clickRetry(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Parametry pluginu z SET_CONFIG pro dany profil */
    private static Bundle params(List<Intent> sent, String profile, String plugin) {
        // Returns PARAM_LIST from the first SET_CONFIG intent whose profile and plugin names both
        // match, or null when none match, as for the INTENT plugin of Profile0 (default).
        for (Intent intent : sent) {
            Bundle config = intent.getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
            if (config != null && profile.equals(config.getString("PROFILE_NAME"))
                    && plugin.equals(config.getBundle("PLUGIN_CONFIG").getString("PLUGIN_NAME"))) {
                return config.getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST");
            }
        }
        return null;
    }
}
