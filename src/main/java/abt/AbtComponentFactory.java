/*
 * A single shared factory whose create call passes the component container to a static
 * AbtRegistrar method and returns what that method builds.
 */
package abt;

import com.google.firebase.abt.component.AbtRegistrar;

import components.ComponentContainer;
import components.ComponentFactory;

public final class AbtComponentFactory implements ComponentFactory {

  public static final AbtComponentFactory INSTANCE = new AbtComponentFactory();

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    return AbtRegistrar._lambda$getComponents$0(container);
  }
}
