/*
 * Static lookup of endpoint URLs, tenant id and trace-id prefix from one shared Properties object.
 * It falls back to built-in defaults when init has not been called or a key is absent. The
 * Properties reference is stored as given, so later edits to that object affect later lookups, and
 * init(null) brings back every default.
 */
package com.lanretro.symoxygen;

import java.util.Properties;

/**
 * Property Manager For Handling All Different Properties
 */
class PropertyManager {

  private static final String PROP_COMM_BASE_URL = "oxygen.comm.url";

  private static final String DEFAULT_COMM_BASE_URL = "https://o2.vendor.example/api/1";

  private static final String PROP_DS_BASE_URL = "oxygen.ds.url";

  private static final String DEFAULT_DS_BASE_URL = "https://o2-ds.vendor.example/api/datastore/v2/";

  private static final String PROP_TENANT_ID = "oxygen.tenant.id";

  public static final String PROP_TRACE_ID_PREFIX = "trace_id_prefix";

  private static final String DEFAULT_PROPERTY_DATASTORE_TRACE_ID = "PWA-";

  /**
   * Null until init runs, and each getter checks it first so the class works with no setup.
   */
  private static Properties sProperties;

  /**
   * ServiceGenerator appends a random UUID to this prefix for each request, so with no properties
   * a trace id reads "PWA-" followed by the UUID text.
   */
  public static String geTraceIDPrefix() {
    if (sProperties == null) {
      return DEFAULT_PROPERTY_DATASTORE_TRACE_ID;
    } else {
      return sProperties.getProperty(PROP_TRACE_ID_PREFIX, DEFAULT_PROPERTY_DATASTORE_TRACE_ID);
    }
  }

  public static String getCommBaseUrl() {
    if (sProperties == null) {
      return DEFAULT_COMM_BASE_URL;
    } else {
      return sProperties.getProperty(PROP_COMM_BASE_URL, DEFAULT_COMM_BASE_URL);
    }
  }

  public static String getDsBaseUrl() {
    if (sProperties == null) {
      return DEFAULT_DS_BASE_URL;
    } else {
      return sProperties.getProperty(PROP_DS_BASE_URL,DEFAULT_DS_BASE_URL);
    }
  }

  /**
   * The fallback comes from Constants rather than this class, so both places must agree when the
   * default changes.
   */
  public static String getTenantId() {
    if (sProperties == null) {
      return Constants.TENANT_ID_DEFAULT_NLOK;
    } else {
      return sProperties.getProperty(PROP_TENANT_ID,Constants.TENANT_ID_DEFAULT_NLOK);
    }
  }

  public static void init(Properties properties) {
    sProperties = properties;
  }

}
