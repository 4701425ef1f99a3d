/*
 * Adds a result code and message to the status code; isSuccess is true only for code 2000, so an
 * unset code of 0 fails.
 */
package results;

public class ApiResult extends StatusBase {

    public int resultCode;

    public String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public boolean isSuccess() {
        return resultCode == 2000;
    }
}
