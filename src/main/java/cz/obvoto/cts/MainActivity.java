/*
 * Hosts a full-screen WebView that loads the server address kept by Server and bridges that page
 * to device features through the Android JavaScript object. Hardware-scanner broadcasts become
 * readBarCode calls in the page, or, while the server setup screen is on top, a QR code holding a
 * new server address. Camera scans started from the button or the page reach the page the same
 * way. At startup it asks the DataWedge service for its profile list, and a reply marks the device
 * as a scanner, hides the camera button and re-sends the required profiles. The page can also
 * download an update APK, which is opened for install after a package and signature check. The
 * static mBaseUrl and mUserUid let the static makePost run without an activity instance.
 */
package cz.obvoto.cts;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * One shared client for the static makePost, so every post reuses the same OkHttp connection
     * pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Application context stored on each onCreate and returned by getAppContext; openFile and
     * onPageFinished also read it, and it is null until the first onCreate runs.
     */
    private static Context context;

    /**
     * Content of the most recent camera scan, written in onActivityResult before it is passed to
     * the page.
     */
    public String mLastCameraCode;

    Server mServer;
    /**
     * Set from mServer.api_key only when the server reports a login; it is the URL the WebView
     * starts on, the site whose cookies are read, and the prefix for makePost requests.
     */
    public static String mBaseUrl;
    /**
     * Refreshed from the u_uid cookie after every finished page load; makePost sends nothing while
     * it is null.
     */
    public static String mUserUid;
    WebView mWebView;
    Button mCameraButton;
    Context mContext;
    View mView;
    MediaPlayer mMediaPlayer;
    /**
     * Toast currently shown by showToast, kept so the next call can cancel it before showing a new
     * one.
     */
    Toast mNotification;

    // po stazeni aktualizace ji otevre k instalaci
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            System.out.println("Soubor je stazeny!!!");
            Log.d("action", intent.getAction());
            // This receiver is registered for every DownloadManager completion, so it also fires
            // for unrelated downloads; it ignores the download id and only checks the fixed
            // terminal.apk path that downloadFile writes to.
            File file = new File(getExternalFilesDir(null), "terminal.apk");
            // If the check fails, the file is only logged and stays in place until the next
            // downloadFile call deletes it.
            if (file.exists() && isOwnUpdate(file)) {
                openFile(file);
            } else {
                Log.d("Soubor", "Stazeny soubor neni aktualizace teto aplikace");
            }
        }
    };

    /**
     * Overi, ze stazeny soubor je balicek teto aplikace podepsany stejnym certifikatem
     * @param file
     * @return boolean
     */
    private boolean isOwnUpdate(File file) {
        PackageManager pm = getPackageManager();
        // Reads the package name and signing certificates straight from the APK file without
        // installing it; null means the archive could not be parsed.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // A parse failure, missing signatures or a different package name rejects the file before
        // the installed package is ever queried.
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so order does not matter: installed {A} against
            // archive {A} passes, but {A} against {A, B} fails because the sets differ; missing
            // installed signatures also fail.
            return installed.signatures != null
                    && new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    Boolean mWebViewError = false;
    /**
     * Holds the first URL that failed since the last retry; while it is non-empty, onPageFinished
     * treats the connection as lost even if a network is up.
     */
    String mWebViewErrorUrl = "";

    /**
     * Version string handed to the page through getAppVersion.
     */
    String mAppVersion = "1.0002";
    Boolean mHasCamera = false;
    /**
     * Becomes true only when a profile-list reply arrives; the page reads it through
     * isBarcodeReader as the text "true" or "false".
     */
    public Boolean mBarCodeScanner = false;
    /**
     * Profile names from the scanner service's reply; the list stays empty until that reply is
     * handled.
     */
    private String[] mProfilesList = {};


    public int getNumberOfCameras() {

        // On API 21 and above the camera2 id list is counted; if that throws, the error is logged
        // and the legacy count below is used, which is also the only path on older releases.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                return
                        ((CameraManager) getSystemService(Context.CAMERA_SERVICE))
                                .getCameraIdList().length;
            }catch(CameraAccessException e) {
                Log.e("", "", e);
            }
        }

        return Camera.getNumberOfCameras();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final View activityRootView = getWindow().getDecorView();

        // Registered on the decor view so it runs on every layout pass, which is how the activity
        // notices the soft keyboard opening and closing.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                // The keyboard height is the part of the screen below the visible frame; with a
                // 1280 px screen and a visible bottom of 800 it is 480, above the 192 px
                // threshold, so the navigation bar is shown; a visible bottom of 1280 gives 0 and
                // restores fullscreen.
                int keyboardHeight = screenHeight - r.bottom;
                if (keyboardHeight > screenHeight * 0.15) {
                    showNavBar();
                }else{
                    fullscreen();
                }
            }
        });



        // The theme must be set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        context = getApplicationContext();

        //kontrola kamery , jestli se vubec nejak vztahuje
        if (getNumberOfCameras() > 0) {
            mHasCamera = true;
        }


        startService(new Intent(getBaseContext(), AppService.class));

        // Both receivers registered here are unregistered in onDestroy, so the registration and
        // unregistration must stay paired.
        registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(getResources().getString(R.string.activity_intent_filter_action));
        filter.addAction(getResources().getString(R.string.activity_intent_filter_reciver_action));
        // A single receiver gets both scan results and scanner API replies; the two actions come
        // from string resources.
        registerReceiver(myBroadcastReceiver, filter);

        // Asks the scanner service for its profile list; only a reply carrying
        // RESULT_GET_PROFILES_LIST that reaches myBroadcastReceiver switches the activity into
        // scanner mode, and without any reply the camera button stays.
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.GET_PROFILES_LIST", "");
        mContext.sendBroadcast(i);

        mServer = new Server();
        // When no login is stored, the server setup screen is opened on top and mBaseUrl keeps its
        // previous static value, which is null on the first run.
        if(!mServer.logged) {
            goToLoadServer();
        }else {
            mBaseUrl = mServer.api_key;
        }

        // Cookies from earlier sessions are dropped, so u_uid can only come from pages loaded
        // after this point.
        CookieManager.getInstance().removeAllCookies(null);
        mView = findViewById(android.R.id.content);
        fullscreen();
        try {
            // An activity with no action bar returns null here, and the catch keeps startup from
            // failing.
            this.getSupportActionBar().hide(); // hide the title bar
        } catch (NullPointerException e) { }
        // Views from the layout, such as the camera button and WebView, can only be found after
        // this call.
        setContentView(R.layout.activity_main);

        // get the camera button
        mCameraButton = findViewById(R.id.cameraButtonM);

        // Disable if camera is not available
        if(mHasCamera) {

            mCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera();

                }
            });
        }else{
            disableCameraButton();
        }

        mWebView = findViewById(R.id.webView);
        // Exposes a WebAppInterface as window.Android, so page JavaScript can call each of its
        // @JavascriptInterface methods.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // useragent aplikace, pro ctecky MC3300x s priponou -DIA
        String userAgent = "CTS-WMS-APP:1.00";
        Log.d("Ctecka: ",android.os.Build.MODEL);
        // On a matching model the agent becomes CTS-WMS-APP:1.00-DIA instead of CTS-WMS-APP:1.00.
        if(android.os.Build.MODEL.contains("MC3300x") == true){
            userAgent += "-DIA";
        }
        mWebView.getSettings().setUserAgentString(userAgent);
        Log.d("UserAgent: ",mWebView.getSettings().getUserAgentString());

        mWebView.setWebChromeClient(new WebChromeClient() { // log JavaScript console messages
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("ConsoleLog - ", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the console message as handled, so it appears only in this
                // log line.
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                fullscreen();
                // Overeni zda je k dispozici internetove pripojeni
                Boolean isInternetConnection = checkInternetConnection(context);
                if (!mWebViewErrorUrl.isEmpty()) {
                    isInternetConnection = false;
                }

                //Ziskame uid
                mUserUid = getCookie(mBaseUrl, "u_uid");
                if(mUserUid != null)
                    Log.d("uid", mUserUid);

                Log.d("Nacitam url:", url);

                // The WebView is hidden while the connection is lost, so an error page is never
                // shown, and it becomes visible again on the next successful finish.
                if (isInternetConnection) {
                    if (view.getVisibility() == view.INVISIBLE) {
                        view.setVisibility(view.VISIBLE);
                    }

                } else {
                    if (view.getVisibility() == view.VISIBLE) {
                        view.setVisibility(view.INVISIBLE);
                    }
                    Snackbar internetRefresh = Snackbar
                            .make(mView, "Připojení k serveru ztraceno. \nZkuste připojit znovu!", Snackbar.LENGTH_INDEFINITE);
                    internetRefresh.setAction("Znovu", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no recorded failure the current page is reloaded; otherwise the
                            // first failed URL is loaded again and cleared, so that load's finish
                            // judges the connection afresh.
                            if (mWebViewErrorUrl.isEmpty()) {
                                mWebView.reload();
                            } else {
                                mWebView.loadUrl(mWebViewErrorUrl);
                                mWebViewErrorUrl = "";
                            }
                        }
                    });
                    internetRefresh.setActionTextColor(Color.WHITE);
                    internetRefresh.show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets the error flag at the start of each load.
                mWebViewError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mWebViewError = true;
                // Only the first failure is kept, so later failing sub-loads do not replace the
                // URL that Znovu retries.
                if (mWebViewErrorUrl.isEmpty()) {
                    mWebViewErrorUrl = failingUrl;
                }

            }
        });
        // Downloads started by the page go to whatever app handles ACTION_VIEW for the URL, not to
        // DownloadManager; update APKs use downloadFile instead.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Log.d("Test", "Stahujeme");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Cache and history are cleared before the first load, so the start page is fetched fresh
        // and back navigation cannot return to an earlier session.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Loads the server address chosen above; every later navigation is driven by the page.
        mWebView.loadUrl(mBaseUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // F8 reloads the page on key down only, so one press causes one reload; the event is still
        // passed to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_F8:
                    mWebView.reload();
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            final ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            // Takes the class name of the top activity in this task, which displayScanResult uses
            // to tell the server setup screen apart from the main one.
            String ActivityName = am.getRunningTasks(1).get(0).topActivity.getClassName();

            Log.d("broadCastReciver","zacatek");
            // Scan results arrive with the resource-defined action; any exception while handling
            // one is logged so the receiver keeps working.
            if (action.equals(getResources().getString(R.string.activity_intent_filter_action)))
            {
                try {
                    Log.d("broadCastReciver","akce");
                    //  Received a barcode scan
                    displayScanResult(intent,ActivityName);
                }
                catch (Exception e) {
                    //  Catch if the UI does not exist when we receive the broadcast...
                    Log.e("broadCastReciver", "Sken se nepodarilo zpracovat", e);
                }
            }
            // This check is independent of the action test above, so a profile-list reply is
            // recognised whichever filtered action delivered it.
            if(intent.hasExtra("com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST")){
                Log.d("ted se meni na true","TADY");
                mBarCodeScanner = true;
                disableCameraButton();
                Log.d("ted se meni na true",mBarCodeScanner.toString());

                mProfilesList = intent.getStringArrayExtra("com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST");

                checkProfiles();
            }
        }

    };

    /**
     * Every required profile is sent to updateProfile whether it already exists or not, so
     * existing profiles get their plugin settings written again; the active profile is then
     * switched to cts, which also happens after each camera scan.
     */
    public void checkProfiles()
    {
        ArrayList<String> profileListDataWedge = new ArrayList<>(Arrays.asList(mProfilesList));
        for (String value: profileListDataWedge) {
            Log.d("DataWedgeName",value);
        }
        String[] nastaveniPozadovane =    {"Profile0 (default)","cts","tabak","ean","tabak-kontinual"};
        ArrayList<String> nastaveniPozadovaneList = new ArrayList<>(Arrays.asList(nastaveniPozadovane));

        for( String nazevPozadovany: nastaveniPozadovaneList ){
            Log.d("NazevPozadovany",nazevPozadovany);
            if(profileListDataWedge.contains(nazevPozadovany)){
                Log.d(nazevPozadovany,"Jiz existuje");
            }else{
                Log.d(nazevPozadovany,"Potreba Vytvorit");
            }
            updateProfile(nazevPozadovany);
        }
        changeProfile("cts");

    }

    private void updateProfile(String name){
            // Each plugin goes in its own SET_CONFIG bundle with the same profile header, because
            // each bundle here carries only one PLUGIN_CONFIG.
            Bundle bMainBarcode = new Bundle();
            // key for the profile name
            bMainBarcode.putString("PROFILE_NAME", name);
            // key for the profile enabled state (true or false)
            bMainBarcode.putString("PROFILE_ENABLED", "true");
            // key for the config mode (create if does not exist. overwrite, update)
            bMainBarcode.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

            Bundle bMainIntent = new Bundle();
            bMainIntent.putString("PROFILE_NAME", name);
            bMainIntent.putString("PROFILE_ENABLED", "true");
            bMainIntent.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

            Bundle bMainKeystroke = new Bundle();
            bMainKeystroke.putString("PROFILE_NAME", name);
            bMainKeystroke.putString("PROFILE_ENABLED", "true");
            bMainKeystroke.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");


            //change plugin config (Barcode Input)
            Bundle bConfigBarcode = new Bundle();
            bConfigBarcode.putString("PLUGIN_NAME", "BARCODE");
            bConfigBarcode.putString("RESET_CONFIG", "true");

            // The base barcode settings apply to every profile; the name checks below add or
            // override keys, and since a Bundle keeps one value per key, a later put replaces an
            // earlier one.
            Bundle bParamsBarcode = new Bundle();
            bParamsBarcode.putString("scanner_selection", "auto");
            bParamsBarcode.putString("decoder_dotcode", "true");
            bParamsBarcode.putString("decoder_i2of5", "true");
            bParamsBarcode.putString("decode_audio_feedback_uri", "decode-short");
            bParamsBarcode.putString("volume_slider_type", "1");

            // pokud to je profil Tabak vypne EAN kody
            if(name.equals("tabak")) {
                bParamsBarcode.putString("decoder_ean8", "false");
                bParamsBarcode.putString("decoder_ean13", "false");
            }

            // pokud to je profil Tabak kontinualni vypne EAN kody a zapne kontinualni snimani
            if(name.equals("tabak-kontinual")) {
                bParamsBarcode.putString("decoder_ean8", "false");
                bParamsBarcode.putString("decoder_ean13", "false");
                bParamsBarcode.putString("aim_type", "5");
                bParamsBarcode.putString("scanning_mode", "1");
                bParamsBarcode.putString("same_barcode_timeout", "5000");
            }

            // pokud to je profil EAN provede tento zakazy
            if(name.equals("ean")) {
                bParamsBarcode.putString("decoder_datamatrix", "false");
                bParamsBarcode.putString("decoder_dotcode", "false");
            }

            //Je zakladni nastaveni pro vsechny profily
            bParamsBarcode.putString("inverse_1d_mode", "2");

            //change plugin config (Intent output)
            Bundle bConfigIntent = new Bundle();
            // Decoded data is delivered as an intent with the action com.dwexample.ACTION, and the
            // keystroke plugin below is disabled, so scans do not arrive as typed text.
            bConfigIntent.putString("PLUGIN_NAME", "INTENT");
                bConfigIntent.putString("RESET_CONFIG", "true");

                //set the intent parameters
                Bundle bParamsIntent = new Bundle();
                    bParamsIntent.putString("intent_output_enabled", "true");
                    bParamsIntent.putString("intent_action", "com.dwexample.ACTION");
                    bParamsIntent.putString("intent_delivery", "2");


            //change plugin config (Keystroke Output)
            Bundle bConfigKeystroke = new Bundle();
            bConfigKeystroke.putString("PLUGIN_NAME", "KEYSTROKE");
                bConfigKeystroke.putString("RESET_CONFIG", "true");

                //set the Keystroke parameters
                Bundle bParamsKeystroke = new Bundle();
                bParamsKeystroke.putString("keystroke_output_enabled", "false");

            //Bundle the params
            bConfigBarcode.putBundle("PARAM_LIST", bParamsBarcode);
            bConfigIntent.putBundle("PARAM_LIST", bParamsIntent);
            bConfigKeystroke.putBundle("PARAM_LIST", bParamsKeystroke);

            //save bundled plugins for each type
            bMainBarcode.putBundle("PLUGIN_CONFIG", bConfigBarcode);
            bMainIntent.putBundle("PLUGIN_CONFIG", bConfigIntent);
            bMainKeystroke.putBundle("PLUGIN_CONFIG", bConfigKeystroke);

            // chceme defaultni profil neupravovat jenom pridat doplnkove profily
            if(name.equals("Profile0 (default)")){
                sendConfig(bMainBarcode);
            }else{
                //send bundles to DataWedge
                sendConfig(bMainBarcode);
                sendConfig(bMainIntent);
                sendConfig(bMainKeystroke);
            }

    }

    private void sendConfig(Bundle bundle)
    {
        // Each configuration bundle is sent as its own broadcast, so updateProfile sends one to
        // three of them per profile.
        Intent i = new Intent();
            i.setAction("com.symbol.datawedge.api.ACTION");
                i.putExtra("com.symbol.datawedge.api.SET_CONFIG", bundle);
        mContext.sendBroadcast(i);
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate; removing either registration there
        // would make these calls throw.
        unregisterReceiver(myBroadcastReceiver);
        unregisterReceiver(onCompleteDownload);
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();

        fullscreen();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity; the page's clickBackButton function decides what
        // happens.
        Log.d("tag", "TEST JAK PRASE");
        //Call the JS function from here
        mWebView.loadUrl("javascript:clickBackButton();");
    }

    @Override
    protected void onPause(){
        super.onPause();

        // On every pause the activity asks to bring its own task back to the front, then tells the
        // page to run clickMenu.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), 0);

        mWebView.loadUrl("javascript:clickMenu()");
    }

    private void fullscreen() {

        View decor_View = getWindow().getDecorView();
        // Immersive sticky mode hides the navigation bar; showNavBar uses the same flags except
        // HIDE_NAVIGATION, so only the bar's visibility changes while the keyboard is open.
        int ui_Options =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor_View.setSystemUiVisibility(ui_Options);

    }

    private void showNavBar() {

        View decor_View = getWindow().getDecorView();
        int ui_Options =
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor_View.setSystemUiVisibility(ui_Options);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fullscreen is applied again every time the window regains focus, in addition to onResume
        // and each finished page load.
        if (hasFocus) {

            fullscreen();

        }

    }

    private void disableCameraButton(){
        // hide the camera button
        mCameraButton.setVisibility(View.GONE);

    }

    /**
     * Escapuje text pro vlozeni do JavaScript retezce v apostrofech
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again:
        // a'b\c becomes a\'b\\c. A null input returns null, which string concatenation turns into
        // the text null.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Funkce pro zobrazeni naskenovaného kodu
     * @param initiatingIntent
     * @param scannedOnActivity
     */
    private void displayScanResult(Intent initiatingIntent, String scannedOnActivity)
    {

        // The current intent keys are read first; a missing source means an older service version,
        // and the legacy keys are then read instead.
        String decodedSource = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source));
        String decodedData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));
        String decodedLabelType = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type));


        // Check if the intent has the new SOURCE_TAG_ID tag. If this is the case then we should have
        // received the intent from DW version 6.3 or later. The new intent tag has not changed the name of the old tag so we
        // are able to reuse the name parameter that is used for both BARCODE_SCAN and RFID_SCAN versions.
        ArrayList<Bundle> arrayOfDecodedData = initiatingIntent.getParcelableArrayListExtra("com.symbol.datawedge.barcodes");
        if (decodedSource == null)
        {
            //  Datawedge pre 6.3 - This is barcode data
            decodedSource = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source_legacy));
            decodedData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data_legacy));
            decodedLabelType = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type_legacy));
        }


        Log.d("data",decodedData);
        Log.d("type",decodedLabelType);

        // On the server setup screen only QR codes are handled and other label types are ignored;
        // on any other screen every scan is passed to the page.
        if(scannedOnActivity.equals("cz.obvoto.cts.LoadSever")){
            if(decodedLabelType.equals("LABEL-TYPE-QRCODE")){

                // The QR content is Base64-decoded into the server address before it is checked.
                byte[] decodedBytes = Base64.decode(decodedData, Base64.DEFAULT);
                String decodedString = new String(decodedBytes);

                Log.d("Stav kontroly",decodedString);
                Log.d("Verze Systemu", String.valueOf(android.os.Build.VERSION.SDK_INT));

                String httpPrefix = "http://";
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) httpPrefix = "https://";
                Log.d("httpPrefix: ",httpPrefix);

                if(decodedString.contains(httpPrefix) && decodedString.contains("cts-wms")){
                    // A valid address is stored through the server object and a new MainActivity
                    // is started, which runs onCreate again with the new login.
                    mServer.set_api_key(decodedString,mContext);

                    //nastartuj hlavni okno s aplikaci
                    Intent mainActivityIntent = new Intent(this,MainActivity.class);
                    this.startActivity(mainActivityIntent);
                }else{
                    // Invalid codes show a red-on-pale-red toast, styled the same way showToast
                    // styles the page's toasts.
                    String textColor     = "#a94442"; /* Hex Code */
                    String color     = "#f2dede"; /* Hex Code */
                    Toast alert = Toast.makeText(mContext, "Není správný kód!", Toast.LENGTH_LONG);
                            /* Create a Simple Toast message */
                    View toastView = alert.getView(); /* This'll return the default View of the Toast. */
                    /* And now you can get the TextView of the default View of the Toast. */
                    TextView text = toastView.findViewById(android.R.id.message);
                    text.setShadowLayer(0, 0, 0, 0); /* Remove the text shadow */
                    text.setTextColor(Color.parseColor(textColor));
                    text.setTypeface(Typeface.SANS_SERIF);
                    toastView.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);/* Now we can retrieve the background of the View. */
                    alert.show();
                }
            }
        }else{
            // Both values are escaped so quotes or line breaks in scanned data cannot end the
            // single-quoted JavaScript strings early.
            mWebView.loadUrl("javascript:readBarCode('" + escapeJs(decodedData) + "','" + escapeJs(decodedLabelType) + "')");
        }
    }

    /**
     * Funkce testuje zda je cteka pripojene k Internetu
     * @param context
     * @return boolean
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports itself as both available and
        // connected.
        return con_manager.getActiveNetworkInfo() != null && con_manager.getActiveNetworkInfo().isAvailable() && con_manager.getActiveNetworkInfo().isConnected();
    }

    /**
     * funkce zmeni aktivni profil
     * @param profil
     */
    public void changeProfile(String profil){
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        // Switches the scanner service to the named profile; the page calls this through
        // changeBarReaderProfile, and checkProfiles calls it with cts.
        i.putExtra("com.symbol.datawedge.api.SWITCH_TO_PROFILE", profil);
        getApplicationContext().sendBroadcast(i);
        Log.d("Načtený profil", profil);
    }
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void showToast(String toastString, String color, String textColor) {
            // cancel right away if running

            if (mNotification != null) {

                mNotification.cancel();

            }
            // replace HTML line breaks with newlines
            toastString = toastString.replace("<br/>", "\n");

            mNotification = Toast.makeText(mContext, toastString, Toast.LENGTH_LONG); /* Create a Simple Toast message */
            View toastView = mNotification.getView(); /* This'll return the default View of the Toast. */
                /* And now you can get the TextView of the default View of the Toast. */
            TextView text = toastView.findViewById(android.R.id.message);
            text.setShadowLayer(0, 0, 0, 0); /* Remove the text shadow */
            // Both colours go through Color.parseColor, so the page must pass values like #a94442;
            // an unparseable string throws IllegalArgumentException.
            text.setTextColor(Color.parseColor(textColor));
            text.setTypeface(Typeface.SANS_SERIF);
            toastView.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN);/* Now we can retrieve the background of the View. */

            mNotification.show();

        }
        @JavascriptInterface
        public  void changeBarReaderProfile(String profil){
            changeProfile(profil);
        }

        @JavascriptInterface
        public void changeServer(){
            Log.d("prepnout","server");

            goToLoadServer();
        }

        @JavascriptInterface
        public String isBarcodeReader(){
            // Returns the text form of the flag set by the profile-list reply.
            return mBarCodeScanner.toString();
        }


        @JavascriptInterface
        public void downloadFileToDevice(String url) {
            Log.d("stahujeme",url);
            downloadFile(url);
        }

        @JavascriptInterface
        public String getAppVersion(){
            return mAppVersion;
        }

        @JavascriptInterface
        public  void notificationSound(String file){
            Log.d("prehratzvuk",file);

            playNotificationSound(file);

        }

        @JavascriptInterface
        public  void getCameraView(){
           openCamera();
        }

    }

    private void goToLoadServer(){
        // Opens the server setup screen; a scan made while it is on top is handled as a server
        // address in displayScanResult.
        Intent loadServerIntent = new Intent(this, LoadSever.class);
        startActivity(loadServerIntent);
    }

    public static Context getAppContext() {

        return context;

    }

    /**
     * Funkce stahne soucasnou aktualizaci z poskytnutí url
     * @param url  - adresa s .apk
     */
    public void downloadFile(String url) {


        String fileName = "terminal.apk";
        File file = new File(getExternalFilesDir(null), "terminal.apk");


        // An existing file is deleted first so the download can use the fixed name; if deletion
        // fails, nothing is queued and only the log shows it.
        if (isDownloadFileExists() == true) {
            Log.d("Soubor", "Existuje budeme mazat");
            if (deleteDownloadFile() == true) {
                Log.d("Soubor", "Smazan jdeme stahovat");
                // The destination is the same terminal.apk path that onCompleteDownload checks;
                // the title set here is then replaced by the setTitle call below.
                DownloadManager.Request download = new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(file)).setTitle(fileName);

                download.setTitle("Stahuji aktualizaci");
                download.setDescription("Stahuji aktualizaci");
                download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                download.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(download);
            }

        } else {
            Log.d("Soubor", "Jdeme stahovat");
            DownloadManager.Request download = new DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(file)).setTitle(fileName);
            download.setTitle("Stahuji aktualizaci");
            download.setDescription("Stahuji aktualizaci");
            download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            download.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(download);
        }
    }

    /**
     * Metoda pro otevreni stazeneho souboru, od Androidu 7.0 pres FileProvider
     * @param file
     */
    protected void openFile(File file) {
        Intent install;
        Uri downloadedFile;

        // From API 24 the APK is shared as a content URI through FileProvider with a read grant,
        // because file URIs cannot be passed to other apps there; older releases use the plain
        // file URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            downloadedFile = FileProvider.getUriForFile(context, "cz.obvoto.fileprovidercts", file);

            Log.d("soubor nove", downloadedFile.toString());
            install = new Intent(Intent.ACTION_VIEW);

            install.setDataAndType(downloadedFile, "application/vnd.android.package-archive");

            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } else {
            downloadedFile = Uri.fromFile(file);
            install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(downloadedFile, "application/vnd.android.package-archive");
            startActivity(install);
        }
    }


    /**
     * Metoda kontroluje, zda stazeny soubor existuje
     * @return boolean
     */
    private boolean isDownloadFileExists() {
        File file = new File(getExternalFilesDir(null), "terminal.apk");
        return file.exists();
    }

    /**
     * Metoda vymaze stazeny soubor, pri uspechu vrati true, pokud se nepodari vymazat, vrati false
     * @return boolean
     */
    private boolean deleteDownloadFile() {
        File file = new File(getExternalFilesDir(null), "terminal.apk");
        // Returns false when the file cannot be deleted, which stops downloadFile from queueing
        // the new download.
        return file.delete();
    }

    private void playNotificationSound(String name) {

        // Any player that is still active is stopped and released first, so only one sound plays
        // at a time.
        if(mMediaPlayer !=null){
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Log.d("prehrat",name);
        // The name is looked up as a raw resource of this package, so beep maps to res/raw/beep;
        // an unknown name gives 0 and nothing is played.
        int resID=getResources().getIdentifier(name, "raw", getPackageName());
        Log.d("id_resource",Integer.toString(resID));
        if(resID != 0){

            mMediaPlayer = MediaPlayer.create(this, resID);
            mMediaPlayer.start();

        }

    }

    public String  getCookie(String siteName,String CookieName){
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance() ;
        // The cookie string comes back as pairs such as a=1; u_uid=42, or as null when there are
        // none, in which case the instanceof test fails and null is returned.
        String cookies = cookieManager.getCookie(siteName) ;
        if( cookies instanceof String ) {
            String[] cookieList=cookies.split(";");

            for ( String cookie : cookieList ){
                if(cookie.trim().startsWith(CookieName + "=")){
                    // Splitting with a limit of 2 keeps values that contain '=' whole: " u_uid=42"
                    // matches after trimming and yields 42.
                    String[] nameAndValue=cookie.split("=", 2);
                    CookieValue = nameAndValue[1];
                    break;
                }
            }
        }
        return CookieValue;
    }

    /**
     * Otevre kameru pro skenovani
     */
    protected void openCamera(){

        IntentIntegrator intentIntegrator = new IntentIntegrator(this) ;
        intentIntegrator.setPrompt("Test");

        // Replaces the earlier test prompt; the scan runs in the Capture activity with its beep
        // off and orientation locked, and its result comes back through onActivityResult.
        intentIntegrator.setPrompt("NASKENUJTE KÓD\n\n" +
                "- KÓD SE NASKENUJE AUTOMATICKY\n" +
                "- OVLÁDÁNÍ SVÍTILNY TLAČÍTKA HLASITOSTI\n");

        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setOrientationLocked(true);
        intentIntegrator.setCaptureActivity(Capture.class);
        intentIntegrator.initiateScan();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);

        // A scanned code plays the default notification sound and reaches readBarCode with only
        // the code, without a label type; a cancelled scan shows a toast and asks the page to
        // close its menu. Both paths then call checkProfiles again.
        if(intentResult.getContents() != null){
            Uri notification = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext, notification);
            r.play();


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Načtený kód:");
            mLastCameraCode = intentResult.getContents();
            mWebView.loadUrl("javascript:readBarCode('" + escapeJs(mLastCameraCode) + "')");
            Log.d("Nacteny kod",mLastCameraCode);
            checkProfiles();
        }else {
            Toast.makeText(getApplicationContext(), "Skenování kamerou ukončeno",

                    Toast.LENGTH_SHORT).show();
            mWebView.loadUrl("javascript:closeMenu()");
            Log.d("Zavřít menu", "ted");
            checkProfiles();
        }
    }

    public static void makePost() {
        // Does nothing until a page load has produced a uid; otherwise it posts a multipart form
        // with the unsetUserActivity and userUid fields to the system endpoint under the base URL.
        if(mUserUid != null){
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unsetUserActivity", "your-email@email.com")
                    .addFormDataPart("userUid", mUserUid)
                    .build();

            Request request = new Request.Builder()
                    .url(mBaseUrl + "/system/http.req.php")
                    .post(requestBody)
                    .build();

            // enqueue runs the request on OkHttp's own threads, so this method returns at once and
            // the outcome is only printed.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e);

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    System.out.println(response.body().string());

                }
            });
        }
    }

}
