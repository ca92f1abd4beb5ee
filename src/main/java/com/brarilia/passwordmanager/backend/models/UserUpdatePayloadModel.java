/*
 * Marker type with no methods, letting PMUpdateUserPayload accept either user update body.
 */
package com.brarilia.passwordmanager.backend.models;

public interface UserUpdatePayloadModel {
    /*
     * Marker Interface
     */
}
