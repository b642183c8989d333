/*
 * Launches the app under Robolectric the way a launcher would and prints where it ended up,
 * asserting nothing. The package's launch intent from the manifest names the activity, which is
 * created, started and resumed. The output then reports either the next screen that activity
 * opened or the URL its WebView loaded.
 */
package cz.obvoto.cts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Spusteni aplikace pod Robolectricem (mvn test -Dtest=Start): vytvori aktivitu
 * ze spoustece v manifestu a vypise dalsi otevrenou obrazovku nebo nactenou adresu.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cz.obvoto.cts");
        // The activity class comes from the manifest's launcher entry, so changing that entry
        // changes what this run starts.
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).create().start().resume().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An opened screen, such as LoadSever when no server is saved, is reported first. Only
        // otherwise is the WebView read, which assumes the launched layout contains R.id.webView.
        if (next != null) {
            System.out.println("Otevrena obrazovka: " + next.getComponent().getClassName());
        } else {
            System.out.println("WebView nacita: " + shadowOf((android.webkit.WebView)
                    activity.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }
}
