package registry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Map based implementation of Registry. Stores components in a map.
 */
public class MapRegistry implements Registry {

  public final Map<String, Component> components = new HashMap<>();

  @Override
  public void register(@NonNull String name, @NonNull Component component) {
    // Registering a name again replaces its component. The map is not synchronized.
    components.put(name, component);
  }
}
