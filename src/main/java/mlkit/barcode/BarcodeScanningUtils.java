/*
 * Lookup tables from integer barcode format and value-type codes to their enum values, plus a
 * cached check of whether the dynamite barcode module is present, which decides the module name.
 * The static blocks run once when the class loads, so the tables are filled before any reader uses
 * them. The availability cache starts empty, is filled on the first isModuleLoaded call, and is
 * then only read.
 */
package mlkit.barcode;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.internal.mlkit_vision_barcode.zzjq;
import com.google.android.gms.internal.mlkit_vision_barcode.zzjr;
import com.google.android.gms.internal.mlkit_vision_barcode.zzlb;

import common.MlKitContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class BarcodeScanningUtils {

  /**
   * Format keys are distinct powers of two, 1 (bit 0) through 4096 (bit 12), plus -1 for unknown;
   * any other key, for example a combined value of 3, gets null from SparseArray.get.
   */
  public static final SparseArray<zzjq> barcodeFormats;
  /**
   * Value type keys are consecutive, 0 through 12, with 0 meaning unknown.
   */
  public static final SparseArray<zzjr> valueTypes;

  static {
    barcodeFormats = new SparseArray<>();
    barcodeFormats.put(-1, zzjq.FORMAT_UNKNOWN);
    barcodeFormats.put(1, zzjq.FORMAT_CODE_128);
    barcodeFormats.put(2, zzjq.FORMAT_CODE_39);
    barcodeFormats.put(4, zzjq.FORMAT_CODE_93);
    barcodeFormats.put(8, zzjq.FORMAT_CODABAR);
    barcodeFormats.put(16, zzjq.FORMAT_DATA_MATRIX);
    barcodeFormats.put(32, zzjq.FORMAT_EAN_13);
    barcodeFormats.put(64, zzjq.FORMAT_EAN_8);
    barcodeFormats.put(128, zzjq.FORMAT_ITF);
    barcodeFormats.put(256, zzjq.FORMAT_QR_CODE);
    barcodeFormats.put(512, zzjq.FORMAT_UPC_A);
    barcodeFormats.put(1024, zzjq.FORMAT_UPC_E);
    barcodeFormats.put(2048, zzjq.FORMAT_PDF417);
    barcodeFormats.put(4096, zzjq.FORMAT_AZTEC);

    valueTypes = new SparseArray<>();
    valueTypes.put(0, zzjr.TYPE_UNKNOWN);
    valueTypes.put(1, zzjr.TYPE_CONTACT_INFO);
    valueTypes.put(2, zzjr.TYPE_EMAIL);
    valueTypes.put(3, zzjr.TYPE_ISBN);
    valueTypes.put(4, zzjr.TYPE_PHONE);
    valueTypes.put(5, zzjr.TYPE_PRODUCT);
    valueTypes.put(6, zzjr.TYPE_SMS);
    valueTypes.put(7, zzjr.TYPE_TEXT);
    valueTypes.put(8, zzjr.TYPE_URL);
    valueTypes.put(9, zzjr.TYPE_WIFI);
    valueTypes.put(10, zzjr.TYPE_GEO);
    valueTypes.put(11, zzjr.TYPE_CALENDAR_EVENT);
    valueTypes.put(12, zzjr.TYPE_DRIVER_LICENSE);
  }

  /**
   * Uses the same bit keys as barcodeFormats but has no -1 entry, so an unknown code returns null
   * here; the lint warning that prefers SparseArray is suppressed.
   */
  @SuppressLint("UseSparseArrays")
  public static final Map<Integer, zzlb> legacyFormats;

  /**
   * Null means availability has not been checked yet; after the first check it holds that result.
   */
  @VisibleForTesting
  public static final AtomicReference<Boolean> dynamiteAvailabilityCache = new AtomicReference<>();

  static {
    legacyFormats = new HashMap<>();
    legacyFormats.put(1, zzlb.CODE_128);
    legacyFormats.put(2, zzlb.CODE_39);
    legacyFormats.put(4, zzlb.CODE_93);
    legacyFormats.put(8, zzlb.CODABAR);
    legacyFormats.put(16, zzlb.DATA_MATRIX);
    legacyFormats.put(32, zzlb.EAN_13);
    legacyFormats.put(64, zzlb.EAN_8);
    legacyFormats.put(128, zzlb.ITF);
    legacyFormats.put(256, zzlb.QR_CODE);
    legacyFormats.put(512, zzlb.UPC_A);
    legacyFormats.put(1024, zzlb.UPC_E);
    legacyFormats.put(2048, zzlb.PDF417);
    legacyFormats.put(4096, zzlb.AZTEC);
  }

  /**
   * The cache fixes the answer after the first isModuleLoaded call, so a module installed later
   * does not change the name returned here.
   */
  public static String getModuleName() {
    return isModuleLoaded() == true
      ? "barcode-scanning"
      : "play-services-mlkit-barcode-scanning";
  }

  /** Returns whether the dynamite barcode module is available, caching the first lookup. */
  public static boolean isModuleLoaded() {
    // Concurrent first calls can both see null and each run the lookup before either sets the
    // cache.
    if (dynamiteAvailabilityCache.get() != null) {
      return dynamiteAvailabilityCache.get().booleanValue();
    }
    // This needs MlKitContext.getInstance() to be ready, because the application context comes
    // from it.
    boolean isModuleAvailable =
      DynamiteScannerDelegate.isDynamiteAvailable(MlKitContext.getInstance().getApplicationContext());

    dynamiteAvailabilityCache.set(isModuleAvailable);

    return isModuleAvailable;
  }
}
