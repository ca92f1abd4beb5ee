/*
 * Immutable result of an SsoClient call: a success flag, the parsed body or null, and the HTTP
 * status code.
 */
package sso.client;

public final class ApiResponse<T> {
  public final boolean success;
  public final T body;
  public final int status;

  public ApiResponse(boolean success, T body, int status) {
    this.success = success;
    this.body = body;
    this.status = status;
  }
}
