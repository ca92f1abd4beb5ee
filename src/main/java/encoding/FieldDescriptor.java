package encoding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * FieldDescriptor describes an object field via its name and properties.
 */
public final class FieldDescriptor {

  /**
   * Compared in equals and hashCode, so descriptors with the same name and properties are
   * interchangeable.
   */
  public final String name;
  /**
   * Keyed by annotation type. The constructor stores the given map as is, while build() passes in
   * an unmodifiable copy.
   */
  public final Map<Class<?>, Object> properties;

  public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  /**
   * Returns a builder for FieldDescriptor
   *
   * @param name name of field
   * @return FieldDescriptor.Builder instance
   */
  @NonNull
  public static Builder builder(@NonNull String name) {
    return new Builder(name);
  }

  /**
   * Returns a FieldDescriptor instance with given {@code name}
   *
   * @param name field name
   * @return FieldDescriptor instance
   */
  @NonNull
  public static FieldDescriptor of(@NonNull String name) {
    // Uses an empty map, so the result equals a builder-built descriptor that has no properties.
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  @NonNull
  public String getName() {
    return name;
  }

  @Nullable
  public <T extends Annotation> T getProperty(@NonNull Class<T> annotationType) {
    // The unchecked cast holds because addProperty stores each annotation under its own
    // annotationType. Returns null when none was added.
    return (T) properties.get(annotationType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) o;
    return name.equals(that.name) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    // For example, a name hash of 5 and a properties hash of 2 give 5 * 31 + 2 = 157.
    return name.hashCode() * 31 + properties.hashCode();
  }

  @Override
  @NonNull
  public String toString() {
    return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
  }

  /**
   * Builder for FieldDescriptor
   */
  public static final class Builder {

    public final String name;
    public Map<Class<?>, Object> properties = null;

    public Builder(String name) {
      this.name = name;
    }

    /**
     * Creates a new immutable instance of FieldDescriptor
     *
     * @return new FieldDescriptor instance
     */
    @NonNull
    public FieldDescriptor build() {
      // Copies the map, so properties added after build() do not change this descriptor.
      return new FieldDescriptor(
        name,
        properties == null
          ? Collections.emptyMap()
          : Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    /**
     * Add a property that describes a field
     *
     * @param annotation property that describes a field
     * @param <T> annotation type that describes a field
     * @return FieldDescriptor.Builder instance
     */
    @NonNull
    public <T extends Annotation> Builder addProperty(@NonNull T annotation) {
      // The map is created on the first add; a builder with no properties builds with an empty
      // map.
      if (properties == null) {
        properties = new HashMap<>();
      }
      // A second annotation of the same type replaces the first.
      properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
