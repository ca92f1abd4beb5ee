package app.net.socketplatform

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

/**
 * Per-provider TLS hooks; matchesSocket decides whether the other calls apply to a socket.
 */
interface SocketAdapter {

  fun matchesSocket(sslSocket: SSLSocket): Boolean

  fun isSupported(): Boolean

  /**
   * @return the negotiated protocol, or `null` if none was negotiated.
   */
  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>)
}
