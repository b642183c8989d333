package cz.obvoto.cts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sluzba, ktera pri zavreni aplikace odhlasi aktivitu uzivatele na serveru
 */
public class AppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MainActivity.makePost();
        stopSelf();
    }
}
