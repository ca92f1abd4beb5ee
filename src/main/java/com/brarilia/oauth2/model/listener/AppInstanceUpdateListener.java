package com.brarilia.oauth2.model.listener;


/** Callbacks for the outcome of an app-instance state update. */
public interface AppInstanceUpdateListener {
    void onUpdateSuccess();
    void onUpdateError();
}
