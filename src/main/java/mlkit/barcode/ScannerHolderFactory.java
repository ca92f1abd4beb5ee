/*
 * Builds a ScannerHolder by fetching the BarcodeScannerFactory and ExecutorSelector from the
 * container, so create depends on both being available there.
 */
package mlkit.barcode;

import common.ExecutorSelector;

import components.ComponentContainer;
import components.ComponentFactory;

public final class ScannerHolderFactory implements ComponentFactory {
  public static final ScannerHolderFactory instance = new ScannerHolderFactory();

  @Override
  public final Object create(ComponentContainer container) {
    return new ScannerHolder(
      container.get(BarcodeScannerFactory.class),
      container.get(ExecutorSelector.class));
  }
}
