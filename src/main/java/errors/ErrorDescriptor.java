package errors;

/**
 * One known error answer of a service: the HTTP response code, the service's error code, a
 * description and the exception class it maps to.
 */
public class ErrorDescriptor {

    private final int responseCode;
    private final int errorCode;
    private final String description;
    private final Class<? extends Exception> exceptionClass;

    public ErrorDescriptor(int responseCode, int errorCode, String description,
            Class<? extends Exception> exceptionClass) {
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.description = description;
        this.exceptionClass = exceptionClass;
    }

    public boolean matches(int responseCode, int errorCode) {
        return this.responseCode == responseCode && this.errorCode == errorCode;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends Exception> getExceptionClass() {
        return exceptionClass;
    }
}
