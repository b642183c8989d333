package cz.obvoto.cts;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Spolecny zaklad testu: spousti MainActivity tak, jak ji spousti Android,
 * a hraje roli DataWedge posilanim jeho broadcastu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String SERVER = "https://sklad.cts-wms.cz";

    protected Application app;

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        // staticke promenne aplikace prezivaji mezi testy ve stejnem sandboxu
        MainActivity.mBaseUrl = null;
        MainActivity.mUserUid = null;
    }

    protected MainActivity start() {
        return startController().get();
    }

    /** Spusti MainActivity a vrati jeji ovladac pro dalsi kroky zivotniho cyklu */
    protected ActivityController<MainActivity> startController() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Ulozi adresu serveru pres Server a spusti aplikaci znovu */
    protected MainActivity startWithServer(String url) {
        start();
        new Server().set_api_key(url, app);
        shadowOf(app).clearNextStartedActivities();
        return start();
    }

    /** Nastavi obrazovku na vrcholu, na kterou se ptá prijimac skenu */
    protected void setTopActivity(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent scan(String data, String labelType) {
        return new Intent("com.dwexample.ACTION")
                .putExtra("com.symbol.datawedge.source", "scanner")
                .putExtra("com.symbol.datawedge.data_string", data)
                .putExtra("com.symbol.datawedge.label_type", labelType);
    }

    protected static ShadowWebView webView(MainActivity activity) {
        return shadowOf(activity.mWebView);
    }

    /** JavaScriptovy most "Android", jak ho vidi stranka */
    protected static MainActivity.WebAppInterface bridge(MainActivity activity) {
        return (MainActivity.WebAppInterface) webView(activity).getJavascriptInterface("Android");
    }

    /** Broadcasty, ktere aplikace poslala do DataWedge */
    protected List<Intent> sentToDataWedge() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.symbol.datawedge.api.ACTION".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
