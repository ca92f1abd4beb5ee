package registry;

import androidx.annotation.NonNull;

/**
 * A repository for components
 */
public interface Registry
{
  /**
   * Registers a component against a {@code tag}
   *
   * @param tag
   *     tag of the component
   *
   * @param component
   *     component to register
   */
  void register(@NonNull String tag, @NonNull Component component);
}
