/*
 * Checked exception carrying an ErrorCode, so callers can branch with hasCode, as BaseActivity
 * does when StackIsEmpty falls back to the system back press.
 */
package app.ui.base;

public class NavigationException extends Exception {

    private ErrorCode errorCode;

    public NavigationException(ErrorCode code) {
        super(code.getMessage());
        ErrorCode.Unknown.getCode();
        errorCode = code;
    }

    public boolean hasCode(ErrorCode code) {
        return code.getCode() == errorCode.getCode();
    }

    @Override
    public String getMessage() {
        return "Exception: " + errorCode.getMessage();
    }
}
