/*
 * Defers choosing a SocketAdapter until a socket arrives. Every call goes through getDelegate,
 * which asks the factory to build an adapter the first time a socket matches.
 */
package app.net.socketplatform

import javax.net.ssl.SSLSocket
import okhttp3.Protocol

// Creates the real adapter lazily from the factory on the first matching socket.
class DelegatingSocketAdapter(val factory: SocketAdapterFactory) : SocketAdapter {
  var delegate: SocketAdapter? = null

  override fun matchesSocket(sslSocket: SSLSocket): Boolean = factory.matchesSocket(sslSocket)

  /**
   * Reports true even before any delegate exists.
   */
  override fun isSupported(): Boolean {
    return true
  }

  /**
   * Gives null while no socket has matched the factory yet.
   */
  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    return getDelegate(sslSocket)?.getSelectedProtocol(sslSocket)
  }

  override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    getDelegate(sslSocket)?.configureTls(sslSocket, hostname, protocols)
  }

  /**
   * Synchronized so concurrent callers create at most one delegate. Once set, it is returned for
   * every later socket without checking the factory again.
   */
  @Synchronized
  fun getDelegate(socket: SSLSocket): SocketAdapter? {
    if (delegate == null && factory.matchesSocket(socket)) {
      delegate = factory.createAdapter(socket)
    }
    return delegate
  }

  interface SocketAdapterFactory {
    fun matchesSocket(sslSocket: SSLSocket): Boolean
    fun createAdapter(sslSocket: SSLSocket): SocketAdapter
  }
}
