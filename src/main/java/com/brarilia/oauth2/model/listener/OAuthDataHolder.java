package com.brarilia.oauth2.model.listener;


/** Storage of the OAuth tokens and the ids of this device, user and app instance. */
public interface OAuthDataHolder {
    void savePermanentAccessToken(String token);
    void savePermanentAnonymousAccessToken(String token);
    void saveRefreshToken(String token);
    void saveExpirationDate(long expireIn);
    void saveAppInstance(String appInstance);
    void saveDeviceData(String deviceData);
    void saveUserData(String userData);
    long getExpirationDate();
    long getSavedDate();
    String getAnonymousAccessToken();
    String getPermanentAccessToken();
    String getRefreshToken();
    String getAppInstance();
    String getAppInstanceId();
    String getOEdeviceId();
    String getHardwareId();
    String getOEuserId();
    String getFcmToken();
}
