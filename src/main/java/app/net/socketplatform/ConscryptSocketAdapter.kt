/*
 * Adapts Conscrypt SSL sockets to the SocketAdapter contract. Each operation first checks that the
 * socket is a Conscrypt socket and otherwise does nothing or returns null. FACTORY lets
 * DelegatingSocketAdapter build this adapter only once a matching socket is seen.
 */
package app.net.socketplatform

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import org.conscrypt.Conscrypt
import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform

class ConscryptSocketAdapter : SocketAdapter {

  override fun matchesSocket(sslSocket: SSLSocket): Boolean {
    return Conscrypt.isConscrypt(sslSocket)
  }

  override fun isSupported(): Boolean = ConscryptPlatform.isSupported

  /**
   * Reads the ALPN protocol Conscrypt negotiated; non-Conscrypt sockets give null.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    return if (matchesSocket(sslSocket)) {
      Conscrypt.getApplicationProtocol(sslSocket)
    } else {
      null
    }
  }

  /**
   * Enables session tickets and sets the ALPN list built from protocols; hostname is not used.
   */
  override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    if (matchesSocket(sslSocket)) {
      Conscrypt.setUseSessionTickets(sslSocket, true)
      val names = Platform.alpnProtocolNames(protocols).toTypedArray()
      Conscrypt.setApplicationProtocols(sslSocket, names)
    }
  }

  companion object {
    val FACTORY: DelegatingSocketAdapter.SocketAdapterFactory = object : DelegatingSocketAdapter.SocketAdapterFactory {
      override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        // Short-circuits, so isConscrypt runs only when the Conscrypt platform is supported.
        return ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)
      }
      override fun createAdapter(sslSocket: SSLSocket): SocketAdapter {
        return ConscryptSocketAdapter()
      }
    }
  }
}
