/*
 * Carries one request's outcome in final fields: a success flag, the HTTP status and a payload
 * that the two-argument constructor leaves null.
 */
package oxygen.client;

public class ApiResult<T> {
    public final boolean success;
    public final int status;
    public final T payload;
    public ApiResult(boolean success, int status) {
        this(success, status, null);
    }
    public ApiResult(boolean success, int status, T payload) {
        this.success = success;
        this.status = status;
        this.payload = payload;
    }
    public final boolean getSuccess() {
        return success;
    }
    public final T getPayload() {
        return payload;
    }
}
