/*
 * Holds the mutable state that one datastore client carries from request to request. Each value
 * sits behind a plain getter and setter with no validation or synchronization. Every field starts
 * null, so readers must treat null as not yet set.
 */
package com.lanretro.symoxygen;

import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;

/**
 * Session Of A Datastore Client: the credentials and headers ServiceGenerator puts on each request
 */
public class Session {

  /**
   * Kept apart from authToken; each setter changes only its own field, so both can be held at
   * once.
   */
  private String authCookie;
  private String authToken;
  private String eTag;
  private String updateChallengeHeaderString;
  /**
   * Sent once with the next request, then cleared.
   */
  private DataStoreV2.ChallengeList challengeList;
  private String userAgent;
  private String requestId;
  private String symcOrigin;

  public String getAuthCookie() {
    return authCookie;
  }

  public void setAuthCookie(String authCookie) {
    this.authCookie = authCookie;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getETag() {
    return eTag;
  }

  public void setETag(String eTag) {
    this.eTag = eTag;
  }

  public String getUpdateChallengeHeaderString() {
    return updateChallengeHeaderString;
  }

  public void setUpdateChallengeHeaderString(String updateChallengeHeaderString) {
    this.updateChallengeHeaderString = updateChallengeHeaderString;
  }

  /**
   * Returns the stored list as is; reading it does not clear the field.
   */
  public DataStoreV2.ChallengeList getChallengeList() {
    return challengeList;
  }

  public void setChallengeList(DataStoreV2.ChallengeList challengeList) {
    this.challengeList = challengeList;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getRequestId() {
    return requestId;
  }

  /**
   * Held like the other values and never regenerated here; a caller that wants a new id for each
   * request must set it before each one.
   */
  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public String getSymcOrigin() {
    return symcOrigin;
  }

  public void setSymcOrigin(String symcOrigin) {
    this.symcOrigin = symcOrigin;
  }
}
