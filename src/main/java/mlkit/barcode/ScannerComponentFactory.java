/*
 * Component factory that builds a BarcodeScannerFactory from the container's MlKitContext; callers
 * use the one shared instance.
 */
package mlkit.barcode;

import common.MlKitContext;

import components.ComponentContainer;
import components.ComponentFactory;

public final class ScannerComponentFactory implements ComponentFactory {
  public static final ScannerComponentFactory instance = new ScannerComponentFactory();

  @Override
  public final Object create(ComponentContainer container) {
    return new BarcodeScannerFactory(container.get(MlKitContext.class));
  }
}
