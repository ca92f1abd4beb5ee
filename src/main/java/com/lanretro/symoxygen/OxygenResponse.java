/*
 * Mutable result that DatastoreClient fills from one HTTP call: status code, parsed body,
 * challenge list, request id and schema error text, or an error message when no response arrived.
 * Each field starts as null or 0 and changes only through its setter.
 */
package com.lanretro.symoxygen;

import com.lanretro.oxygen.datastore.v2.messages.DataStoreV2;

/**
 * Class To Hide Complex Redundant Response And Return Simplified One
 * The Response Derived Here Should Cover All Possible Error/Success Scenario
 */
public class OxygenResponse<T> {

  private T body;

  private DataStoreV2.ChallengeList challengeList;

  /**
   * Stays 0 when no response was received, so callers must check errorMessage before trusting it.
   */
  private int code;

  private String requestId;

  /**
   * Path and reason pairs decoded from the schema-error header, set by the shown client only on
   * unsuccessful responses.
   */
  private String schemaError;

  private String errorMessage;

  public T getBody() {
    return body;
  }

  public DataStoreV2.ChallengeList getChallengeList() {
    return challengeList;
  }

  public int getCode() {
    return code;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getSchemaError() {
    return schemaError;
  }

  public void setBody(T body) {
    this.body = body;
  }

  public void setChallengeList(DataStoreV2.ChallengeList challengeList) {
    this.challengeList = challengeList;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public void setSchemaError(String schemaError) {
    this.schemaError = schemaError;
  }
}
