/*
 * Per-scanner backend; BarcodeScanner.release calls close on it.
 */
package mlkit.barcode;

public interface ScannerDelegate {
  void close();
}
