package cz.obvoto.cts;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Obrazovka skenovani kamerou (zxing)
 */
public class Capture extends CaptureActivity {
}
