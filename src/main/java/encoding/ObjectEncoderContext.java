package encoding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * ObjectEncoderContext used to encode properties of a complex object.
 */
public interface ObjectEncoderContext {

  /**
   * Add an object field
   *
   * @param field field to add
   * @param value value of the field
   * @return this ObjectEncoderContext object
   */
  @NonNull
  ObjectEncoderContext addObject(@NonNull FieldDescriptor field, @Nullable Object value)
      throws IOException;

  /**
   * Add a long field
   *
   * @param field field to add
   * @param value value of the field
   * @return this ObjectEncoderContext object
   */
  @NonNull
  ObjectEncoderContext addLong(@NonNull FieldDescriptor field, long value) throws IOException;

  /**
   * Add an int field
   *
   * @param field field to add
   * @param value value of the field
   * @return this ObjectEncoderContext object
   */
  @NonNull
  ObjectEncoderContext addInt(@NonNull FieldDescriptor field, int value) throws IOException;

  /**
   * Add a boolean field
   *
   * @param field field to add
   * @param value value of the field
   * @return this ObjectEncoderContext object
   */
  @NonNull
  ObjectEncoderContext addBoolean(@NonNull FieldDescriptor field, boolean value) throws IOException;

  /**
   * Takes a bare name instead of a FieldDescriptor, so no properties can be attached to the field.
   */
  @Deprecated
  @NonNull
  ObjectEncoderContext addNamedObject(@NonNull String name, @Nullable Object value)
      throws IOException;

  /**
   * Int counterpart of addNamedObject, also without a FieldDescriptor; addInt takes one.
   */
  @Deprecated
  @NonNull
  ObjectEncoderContext addNamedInt(@NonNull String name, int value) throws IOException;
}
