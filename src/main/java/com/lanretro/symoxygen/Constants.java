package com.lanretro.symoxygen;

/**
 * Holder Class For Constants
 */
class Constants {

  /**
   * ServiceGenerator sets these header names on every datastore request.
   */
  static final String HEADER_ACCEPT = "Accept";

  static final String HEADER_AUTHORIZATION = "Authorization";

  static final String HEADER_RANGE = "Range";

  static final String HEADER_COOKIE = "Cookie";

  static final String HEADER_SET_COOKIE = "Set-Cookie";

  static final String HEADER_CONTENT_TYPE = "Content-Type";

  /**
   * Header To Maintain User Agent Information
   */
  static final String HEADER_USER_AGENT = "User-Agent";

  /**
   * Header For Datastore To Maintain The Unique Request ID
   */
  static final String HEADER_X_SYMC_REQUEST_ID = "X-Symc-Request-Id";

  /**
   * Datastore Header For Providing Correct Challenge Parameters
   */
  static final String HEADER_X_SYMC_CHALLENGES = "X-Symc-Challenges";

  /**
   * Datastore Header For Appending Update Challenge Parameters
   */
  static final String HEADER_CHALLENGE_UPDATE = "X-Symc-Challenge-Update";

  /**
   * Datastore Header For Updated Etag
   */
  static final String HEADER_E_TAG = "ETag";

  /**
   * Carries a Base64 protobuf InvalidNodeList, which DatastoreClient turns into readable text.
   */
  static final String HEADER_SCHEMA_ERRORS = "X-Symc-SchemaErrors";

  static final String HEADER_X_SYMC_ORIGIN = "X-Symc-Origin";

  static final String HEADER_X_NLOK_TENANT_ID = "X-NLOK-Tenant-ID";

  static final String HEADER_TRACE_ID_NLOK = "X-NLOK-Trace-ID";


  /**
   * Sent as both Accept and Content-Type on every request.
   */
  static final String TYPE_PROTOBUF = "application/x-protobuf";

  /**
   * Sent as X-NLOK-Tenant-ID whenever no oxygen.tenant.id property is set.
   */
  static final String TENANT_ID_DEFAULT_NLOK = "TENANT_ID_PLACEHOLDER";
}
