package com.lanretro.idsc.exception;

/**
 * The server failed to handle the request.
 */
public class ServerSideException extends IdscException {

    public ServerSideException(String message) {
        super(message);
    }
}
