package cz.obvoto.cts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Adresa serveru ulozena v terminalu
 */
public class Server {

    private static final String PREFERENCES = "server";
    private static final String KEY_API = "api_key";

    public boolean logged;
    public String api_key;

    /**
     * Nacte ulozenou adresu serveru
     */
    public Server() {
        api_key = preferences(MainActivity.getAppContext()).getString(KEY_API, null);
        logged = api_key != null;
    }

    /**
     * Ulozi adresu serveru, aby vydrzela i po restartu
     * @param address
     * @param context
     */
    public void set_api_key(String address, Context context) {
        preferences(context).edit().putString(KEY_API, address).apply();
        api_key = address;
        logged = true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
