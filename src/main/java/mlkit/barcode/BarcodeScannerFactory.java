/*
 * Creates a BarcodeScanner for the given options. It takes the application context, gets a client
 * for the module name from BarcodeScanningUtils, picks a Dynamite or Legacy delegate, and hands
 * the same client to both the delegate and the scanner. The options argument must be a
 * BarcodeScannerOptions, or the cast throws ClassCastException.
 */
package mlkit.barcode;

import android.content.Context;

import availability.ApiAvailability;

import com.google.android.gms.internal.mlkit_vision_barcode.g0_2;
import com.google.android.gms.internal.mlkit_vision_barcode.x_2;

import common.InstanceFactory;
import common.MlKitContext;

import options.BarcodeScannerOptions;

public final class BarcodeScannerFactory extends InstanceFactory {
  public final MlKitContext mlKitContext;

  public BarcodeScannerFactory(MlKitContext mlKitContext) {
    this.mlKitContext = mlKitContext;
  }

  @Override
  public final Object create(Object options) {
    BarcodeScannerOptions scannerOptions = (BarcodeScannerOptions) options;
    Context context = this.mlKitContext.getApplicationContext();
    // getModuleName relies on a cached availability result, but the branch below checks dynamite
    // availability again on every create call.
    x_2 modelManager = g0_2.b(BarcodeScanningUtils.getModuleName());
    ScannerDelegate delegate;
    // The legacy delegate is only used when neither the dynamite module nor a recent enough APK is present
    if (DynamiteScannerDelegate.isDynamiteAvailable(context)
      || ApiAvailability.getInstance().getApkVersion(context) >= 204500000) {
      delegate = new DynamiteScannerDelegate(context, scannerOptions, modelManager);
    } else {
      delegate = new LegacyScannerDelegate(context, scannerOptions, modelManager);
    }
    return new BarcodeScanner(this.mlKitContext, scannerOptions, delegate, modelManager);
  }
}
