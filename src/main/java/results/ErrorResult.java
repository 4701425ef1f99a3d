/*
 * A failed API call's result, filling the statusCode and resultCode fields inherited from
 * ApiResult and printing both.
 */
package results;

/**
 * A failed call's result: the HTTP status and an error code.
 */
public class ErrorResult extends ApiResult {

    public enum ErrorCode {
        UNKNOWN_ERROR(-255);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Both codes are stored as given, unchecked; a caller may pass
     * ErrorCode.UNKNOWN_ERROR.getCode() as the result code.
     */
    public ErrorResult(int statusCode, int resultCode) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "ErrorResult{statusCode=" + statusCode + ", result_code=" + resultCode + "}";
    }
}
