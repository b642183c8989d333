/*
 * Tests app start and server setup by QR code. Without a saved server, MainActivity opens
 * LoadSever, starts AppService and asks DataWedge once for its profile list. With a saved server,
 * it loads that URL directly. A base64 QR code scanned while LoadSever is on top saves the server
 * and reopens MainActivity, while rejected codes show a toast and save nothing. The user agent
 * gains a -DIA suffix on model MC3300x.
 */
package cz.obvoto.cts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Start aplikace a nastaveni serveru QR kodem
 */
@Config(shadows = ShadowViewToast.class)
public class ServerSetupTest extends AppTest {

    @Test
    public void firstStartOpensLoadSeverAndAsksDataWedge() {
        MainActivity activity = start();

        assertEquals(LoadSever.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        List<Intent> sent = sentToDataWedge();
        assertEquals(1, sent.size());
        // The profile list request is sent with an empty string as its extra value.
        assertEquals("", sent.get(0).getStringExtra("com.symbol.datawedge.api.GET_PROFILES_LIST"));
        // No camera is registered here, so the camera button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.cameraButtonM).getVisibility());
        assertEquals("CTS-WMS-APP:1.00", activity.mWebView.getSettings().getUserAgentString());
    }

    @Test
    public void savedServerIsLoadedWithReaderUserAgent() {
        ShadowBuild.setModel("MC3300x");
        MainActivity activity = startWithServer(SERVER);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(SERVER, webView(activity).getLastLoadedUrl());
        assertEquals("CTS-WMS-APP:1.00-DIA", activity.mWebView.getSettings().getUserAgentString());
    }

    @Test
    public void qrScanOnLoadSeverSavesServerAndOpensIt() {
        start();
        shadowOf(app).clearNextStartedActivities();
        setTopActivity(LoadSever.class);

        broadcast(scan(base64(SERVER), "LABEL-TYPE-QRCODE"));

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A new Server instance reads the stored value, which shows the URL was saved and not only
        // kept in memory.
        assertEquals(SERVER, new Server().api_key);
        // A fresh start after the scan loads the saved server directly.
        assertEquals(SERVER, webView(start()).getLastLoadedUrl());
    }

    @Test
    public void wrongQrCodeShowsToastAndSavesNothing() {
        start();
        shadowOf(app).clearNextStartedActivities();
        setTopActivity(LoadSever.class);

        // od Androidu 10 se vyzaduje https
        broadcast(scan(base64("http://sklad.cts-wms.cz"), "LABEL-TYPE-QRCODE"));
        // An https URL that is not the expected server is also rejected, so two toasts are shown.
        broadcast(scan(base64("https://example.com"), "LABEL-TYPE-QRCODE"));

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Není správný kód!", ShadowToast.getTextOfLatestToast());
        assertFalse(new Server().logged);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void changeServerFromPageOpensLoadSever() {
        MainActivity activity = startWithServer(SERVER);

        bridge(activity).changeServer();

        assertEquals(LoadSever.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String base64(String text) {
        // Base64.DEFAULT wraps lines and ends with a newline, so the app's decoding must accept
        // that form.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }
}
