package com.lanretro.idsc.rest.client;

/**
 * ClientConfig with 30 second connect and read timeouts.
 */
public class DefaultClientConfig extends ClientConfig {

    public DefaultClientConfig() {
        setConnectionTimeout(30000);
        setSocketReadTimeout(30000);
    }
}
