/*
 * A reusable context through which a value encoder writes exactly one value for the current field
 * by way of b_2. reset sets the field and the null-handling flag and clears the once-only flag
 * before the next value.
 */
package norravel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;

import encoding.FieldDescriptor;

public class ValueEncoderContext implements encoding.ValueEncoderContext {

  public final com.google.firebase.encoders.proto.b_2 objectEncoder;

  public boolean valueEncoded = false;
  public FieldDescriptor currentField;
  public boolean ignoreNullValue = false;

  public ValueEncoderContext(com.google.firebase.encoders.proto.b_2 objectEncoder) {
    this.objectEncoder = objectEncoder;
  }

  /**
   * Enforces one value per reset: a second add throws EncodingException until reset clears the
   * flag.
   */
  public final void checkNotEncoded() {
    if (valueEncoded) {
      throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
    }
    valueEncoded = true;
  }

  @NonNull
  @Override
  public encoding.ValueEncoderContext add(@Nullable String value) throws IOException {
    checkNotEncoded();
    // Passes the field and null-handling flag set by reset, together with the value, to b_2's p
    // method.
    objectEncoder.p(currentField, value, ignoreNullValue);
    return this;
  }

  public void reset(FieldDescriptor currentField, boolean ignoreNullValue) {
    this.valueEncoded = false;
    this.currentField = currentField;
    this.ignoreNullValue = ignoreNullValue;
  }

  @NonNull
  @Override
  public encoding.ValueEncoderContext add(boolean value) throws IOException {
    checkNotEncoded();
    objectEncoder.m(currentField, value, ignoreNullValue);
    return this;
  }
}
