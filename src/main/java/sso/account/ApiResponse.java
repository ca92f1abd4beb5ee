/*
 * Holds an immutable call result. The one-argument form leaves data null and statusCode at -1.
 */
package sso.account;

public final class ApiResponse<T> {
    public final boolean success;
    public final T data;
    public final int statusCode;

    public ApiResponse(final boolean success) {
        this(success, null, -1);
    }

    public ApiResponse(final boolean success, final T data, final int statusCode) {
        this.success = success;
        this.data = data;
        this.statusCode = statusCode;
    }
}
