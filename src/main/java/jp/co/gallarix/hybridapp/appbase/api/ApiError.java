package jp.co.gallarix.hybridapp.appbase.api;

/**
 * Error sent to the page's error function as {"code": code, "message": message}; a null message
 * is left out.
 */
public final class ApiError {
    /**
     * Codes of 1000 and up are the APIs' own failures; 4 answers an unknown method.
     */
    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
