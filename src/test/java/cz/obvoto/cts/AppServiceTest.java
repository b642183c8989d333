/*
 * Tests that removing the app's task makes the background service post an unsetUserActivity
 * request for the user uid taken from the page cookie, then stop itself. A local MockWebServer is
 * set as the saved server and receives that request. The activity is started first, then the
 * service is built from the intent the activity started, and the service's onTaskRemoved triggers
 * the post.
 */
package cz.obvoto.cts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Odhlaseni aktivity uzivatele pri zavreni aplikace
 */
public class AppServiceTest extends AppTest {

    @Test
    public void removingTaskPostsUnsetUserActivity() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        String url = "http://" + server.getHostName() + ":" + server.getPort();
        MainActivity activity = startWithServer(url);
        // The cookie is set before onPageFinished runs, so the uid abc123 is present when
        // page-finished handling runs; the request body must contain it later.
        CookieManager.getInstance().setCookie(url, "u_uid=abc123");
        WebView view = activity.findViewById(R.id.webView);
        webView(activity).getWebViewClient().onPageFinished(view, url);

        // The activity itself starts the service; reusing that exact intent keeps whatever extras
        // it carries.
        Intent started = shadowOf(app).getNextStartedService();
        AppService service = Robolectric.buildService(AppService.class, started).create().startCommand(0, 1).get();
        service.onTaskRemoved(started);

        // The wait is bounded at 10 seconds, so a missing request fails the test instead of
        // hanging.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/system/http.req.php", request.getPath());
        String body = request.getBody().readUtf8();
        // The body is multipart form data, so each field shows up as a name="..." header.
        assertTrue(body, body.contains("name=\"unsetUserActivity\""));
        assertTrue(body, body.contains("name=\"userUid\"") && body.contains("abc123"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        server.shutdown();
    }
}
