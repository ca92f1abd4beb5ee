/*
 * Mutable holder of the two timeouts. The int fields start at 0, so a plain ClientConfig has no
 * timeouts until they are set, while DefaultClientConfig sets both to 30000.
 */
package com.lanretro.idsc.rest.client;

/**
 * Connection settings of a WebResource request, in milliseconds; 0 means no timeout.
 */
public class ClientConfig {

    private int connectionTimeout;
    private int socketReadTimeout;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketReadTimeout() {
        return socketReadTimeout;
    }

    public void setSocketReadTimeout(int socketReadTimeout) {
        this.socketReadTimeout = socketReadTimeout;
    }
}
