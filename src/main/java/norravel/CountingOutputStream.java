/*
 * Discards all written data and keeps only a running count of bytes written.
 */
package norravel;

import androidx.annotation.NonNull;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {

  public long count = 0;

  public long getCount() {
    return count;
  }

  @Override
  public void write(int i) {
    count++;
  }

  @Override
  public void write(byte[] bytes) {
    count += bytes.length;
  }

  @Override
  public void write(@NonNull byte[] bytes, int offset, int length) {
    // Rejects out-of-range arguments. The final sum-below-zero test catches int overflow: offset 1
    // with length Integer.MAX_VALUE wraps negative and throws.
    if (offset < 0 || offset > bytes.length || length < 0 || (offset + length) > bytes.length
        || (offset + length) < 0) {
      throw new IndexOutOfBoundsException();
    }
    count += length;
  }
}
