/*
 * Interface for encoding a single value, either a nullable string or a boolean; each add method
 * returns a ValueEncoderContext so calls can chain.
 */
package encoding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/** ValueEncoderContext used to encode value objects. */
public interface ValueEncoderContext {

  @NonNull
  ValueEncoderContext addString(@Nullable String value) throws IOException;

  @NonNull
  ValueEncoderContext addBoolean(boolean value) throws IOException;
}
