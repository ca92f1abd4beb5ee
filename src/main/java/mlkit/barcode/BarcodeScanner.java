/*
 * Barcode scanner task built from an MlKitContext, options, a ScannerDelegate and a client;
 * BarcodeScannerFactory picks the delegate and passes in the same client it gave that delegate.
 * Release is synchronized and marked for a worker thread: it closes the delegate, then sets the
 * static initialized flag, which all instances share.
 */
package mlkit.barcode;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import checks.Preconditions;

import com.google.android.gms.internal.mlkit_vision_barcode.x_2;
import com.google.android.gms.internal.mlkit_vision_barcode.y_2;

import common.MlKitContext;
import common.ModelTask;

import options.BarcodeScannerOptions;

import vision.MetricLogger;
import vision.ScannerLogger;

import java.util.List;

public final class BarcodeScanner extends ModelTask<List<Object>, Object> {
	public static final ScannerLogger logger = ScannerLogger.getInstance();
	@VisibleForTesting
	public static boolean initialized = true;
	/**
	 * Each scanner gets its own MetricLogger, while logger is one instance shared by every
	 * scanner.
	 */
	public final MetricLogger metricLogger = new MetricLogger();
	public final BarcodeScannerOptions options;
	public final ScannerDelegate delegate;
	public final x_2 client;
	public final y_2 resources;

	public BarcodeScanner(MlKitContext mlKitContext, BarcodeScannerOptions options, ScannerDelegate delegate, x_2 client) {
		// Only the context and options are checked here; the delegate and client are stored as
		// given.
		Preconditions.checkNotNull(mlKitContext, "MlKitContext can not be null");
		Preconditions.checkNotNull(options, "BarcodeScannerOptions can not be null");

		this.options = options;
		this.delegate = delegate;
		this.client = client;

		this.resources = y_2.a(mlKitContext.getApplicationContext());
	}

	@Override
	@WorkerThread
	public final synchronized void release() {
		this.delegate.close();

		initialized = true;
	}
}
