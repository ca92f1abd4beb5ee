/*
 * Fallback ScannerDelegate that BarcodeScannerFactory chooses when both the dynamite check and the
 * APK version check fail; close does nothing.
 */
package mlkit.barcode;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.google.android.gms.internal.mlkit_vision_barcode.x_2;
import com.google.android.gms.internal.mlkit_vision_barcode.zzad;

import options.BarcodeScannerOptions;

public final class LegacyScannerDelegate implements ScannerDelegate {

  public final Context context;

  public final zzad request = new zzad();

  public final x_2 client;

  public LegacyScannerDelegate(
    Context context, BarcodeScannerOptions options, x_2 client) {
    this.context = context;
    // Only the formats value from options goes into the request; the options object itself is not
    // kept.
    this.request.c = options.getFormats();
    this.client = client;
  }

  @Override
  @WorkerThread
  public final void close() {
  }
}
