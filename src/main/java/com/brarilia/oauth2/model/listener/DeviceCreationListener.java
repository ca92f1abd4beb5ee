package com.brarilia.oauth2.model.listener;

import com.android.volley.VolleyError;

/** Callbacks for the outcome of a device registration. */
public interface DeviceCreationListener {
    void onDeviceCreationSuccess();
    void onDeviceCreationError(VolleyError error);
}
