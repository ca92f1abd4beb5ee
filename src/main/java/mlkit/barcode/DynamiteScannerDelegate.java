/*
 * ScannerDelegate that BarcodeScannerFactory uses when the dynamite barcode module is found or the
 * APK version check passes; it only stores its context, options and client, and close does
 * nothing.
 */
package mlkit.barcode;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.mlkit_vision_barcode.x_2;

import options.BarcodeScannerOptions;

public final class DynamiteScannerDelegate implements ScannerDelegate {

  public final Context context;
  public final x_2 client;
  public final BarcodeScannerOptions options;

  public DynamiteScannerDelegate(
    Context context, BarcodeScannerOptions options, x_2 client) {
    this.context = context;
    this.options = options;
    this.client = client;
  }

  public static boolean isDynamiteAvailable(Context context) {
    // Only a result above zero for this module name counts as available; zero or less means
    // absent.
    return DynamiteModule.a(context, "com.google.mlkit.dynamite.barcode") > 0;
  }

  @Override
  @WorkerThread
  public final void close() {
  }
}
