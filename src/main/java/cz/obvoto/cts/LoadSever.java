package cz.obvoto.cts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Obrazovka s vyzvou k naskenovani QR kodu serveru; sken zpracuje MainActivity
 */
public class LoadSever extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_sever);
    }
}
