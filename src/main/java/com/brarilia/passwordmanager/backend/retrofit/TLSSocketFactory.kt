/*
 * Socket factory that wraps an SSLContext built on the platform's default X509 trust manager.
 * Every createSocket overload only delegates and then passes the new socket through enableTls.
 * getTrustManager returns the same trust manager that the context was initialized with.
 */
package com.brarilia.passwordmanager.backend.retrofit

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The platform's TLS socket factory with TLS 1.2 (and 1.3 where the device has it) switched on for
 * every socket, also on devices that leave them off by default. Trusts what the platform trusts.
 */
class TLSSocketFactory : SSLSocketFactory() {

    private val trustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            // A null KeyStore makes the factory load the system's default trusted certificates.
            init(null as KeyStore?)
            // first() throws if the platform offers no X509TrustManager, which fails construction.
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    private val delegate: SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory

    fun getTrustManager(): X509TrustManager = trustManager

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTls(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Keeps only TLSv1.2 and TLSv1.3 from the supported list. For example, if TLSv1,
            // TLSv1.1 and TLSv1.2 are supported, only TLSv1.2 is enabled. If neither protocol is
            // supported, the socket keeps its current protocols instead of getting an empty list,
            // which would make every handshake fail.
            socket.enabledProtocols = socket.supportedProtocols
                .filter { it == "TLSv1.2" || it == "TLSv1.3" }
                .toTypedArray()
                .ifEmpty { socket.enabledProtocols }
        }
        return socket
    }
}
