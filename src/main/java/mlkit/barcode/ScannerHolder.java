/*
 * Pairs the BarcodeScannerFactory with an ExecutorSelector; ScannerHolderFactory builds it from
 * the component container.
 */
package mlkit.barcode;

import common.ExecutorSelector;

public final class ScannerHolder {
  public final BarcodeScannerFactory factory;
  public final ExecutorSelector dependency;

  public ScannerHolder(BarcodeScannerFactory factory, ExecutorSelector dependency) {
    this.factory = factory;
    this.dependency = dependency;
  }
}
