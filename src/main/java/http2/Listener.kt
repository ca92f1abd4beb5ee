package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/** Receive inbound http2 frames. */
interface Listener {

  /** Handles the request headers of stream [streamId]. */
  fun onRequest(streamId: Int, requestHeaders: List<Header> ): Boolean

  /** Handles the response headers of stream [streamId]. */
  fun onHeaders(streamId: Int,
      responseHeaders: List<Header>, inFinished: Boolean) : Boolean

  /** Handles [length] bytes of data for stream [streamId] that are read from [source]. */
  @Throws(IOException::class)
  fun onData(streamId: Int,  source: BufferedSource,
      length: Int, inFinished: Boolean) : Boolean

  /**
   * Handle a cancel operation from the peer.
   */
  fun onRstStream(streamId: Int, errorCode: ErrorCode)

  companion object {
    /**
     * A no-op implementation of [Listener]. It accepts all headers and skips all received data.
     */
    @JvmField
    val NONE = object : Listener {
      @Throws(IOException::class)
      override fun onData(streamId: Int, source: BufferedSource, length: Int, inFinished: Boolean) : Boolean {
        // Consumes the data even though it is ignored, so the source is advanced past these bytes.
        source.skip(length.toLong())
        return true
      }

      // Peer cancellations are ignored; nothing is tracked per stream, and every other handler
      // accepts by returning true.
      override fun onRstStream(streamId: Int, errorCode: ErrorCode) {}

      override fun onRequest(streamId: Int, requestHeaders: List<Header>) : Boolean {
        return true
      }

      override fun onHeaders(streamId: Int, responseHeaders: List<Header>, inFinished: Boolean) : Boolean {
        return true
      }
    }
  }
}
