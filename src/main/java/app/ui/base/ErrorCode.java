/*
 * Pairs each navigation failure with a numeric code and a message, and NavigationException builds
 * its text from that message.
 */
package app.ui.base;

public enum ErrorCode {

    OK(0, "OK"),
    Unknown(-999999, "Unknown"),
    ActivityIsNull(-12, "Activity is NULL"),
    ActivityIsIllegal(-13, "Activity is illegal"),
    ActionBarIsNull(-14, "Action bar is NULL"),
    FragmentIsNull(-15, "Fragment is NULL"),
    StackIsEmpty(-16, "Stack is EMPTY");

    private int code;
    private String message;

    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    final String getMessage() {
        return message;
    }

    /**
     * NavigationException.hasCode compares these numbers, so the codes must stay distinct.
     */
    final int getCode() {
        return code;
    }
}
