/*
 * Lets the shown fragment decide whether a back press pops BaseActivity's back stack.
 */
package app.ui.base;

public interface BackPressHandler {

    boolean consumeBackPress();
}
