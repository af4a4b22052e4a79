/*
 * Subclasses the barcode scanner library's CaptureActivity unchanged, giving the app its own
 * scanner activity class.
 */
package in.pay1.grahakapp.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
