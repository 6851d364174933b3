/*
 * Runs a bare BaseActivity subclass under Robolectric and drives it through its navigator and back
 * button with a minimal fragment page. Each push or pop is followed by idling the main looper,
 * since fragment transactions are committed asynchronously and the assertions read their result.
 * The tests cover the base layout, pushing and popping, the error codes for an empty stack and a
 * missing fragment, a back press the page refuses, and popping to a named entry.
 */
package app.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.luda.farmcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * No body: the tests check only what BaseActivity itself supplies.
     */
    public static class Host extends BaseActivity {}

    public static class Page extends BaseFragment {
        /**
         * Answer for consumeBackPress; a test sets it false to make the activity ignore a back
         * press.
         */
        boolean consume = true;
        @Override public int getLayoutId() { return R.layout.activity_base; }
        @Override public int getTitleId() { return R.string.app_name; }
        @Override public boolean consumeBackPress() { return consume; }
    }

    private Host activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Builds a fresh navigator for each push, commits, then runs the pending main thread work so
     * the fragment is attached before any assertion.
     */
    private void push(Fragment f, String name) throws NavigationException {
        activity.createNavigator().setFragment(f).setBackStackName(name).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsBaseLayoutWithToolbarTitle() {
        Toolbar toolbar = activity.findViewById(R.id.main_bar);
        TextView title = activity.findViewById(R.id.main_bar_title);
        assertSame(toolbar, activity.findViewById(0x7f090257));
        assertSame(toolbar, title.getParent());
        assertTrue(activity.findViewById(R.id.main_container) != null);
    }

    @Test
    public void navigatorPutsFragmentInContainerAndGoBackPopsIt() throws NavigationException {
        Page page = new Page();
        push(page, "a");
        assertSame(page, activity.getCurrentFragment());
        assertSame(activity.findViewById(R.id.main_container), page.getView().getParent());

        activity.createNavigator().goBack();
        shadowOf(Looper.getMainLooper()).idle();
        // With its only entry popped the container holds no fragment, and a further goBack throws
        // with StackIsEmpty.
        assertEquals(null, activity.getCurrentFragment());
        try {
            activity.createNavigator().goBack();
            fail("empty stack");
        } catch (NavigationException e) {
            assertTrue(e.hasCode(ErrorCode.StackIsEmpty));
        }
    }

    @Test
    public void commitWithoutFragmentFails() {
        try {
            activity.createNavigator().commit();
            fail("no fragment");
        } catch (NavigationException e) {
            assertTrue(e.hasCode(ErrorCode.FragmentIsNull));
        }
    }

    @Test
    public void aFragmentsNextNavigationKeepsNothingOfItsLast() throws NavigationException {
        Page page = new Page();
        push(page, "a");
        // The page's navigator commits once; committing again from the same page must fail with
        // FragmentIsNull, so the fragment set before is not kept.
        page.getNavigator().setFragment(new Page()).setBackStackName("b").commit();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            page.getNavigator().commit();
            fail("no fragment");
        } catch (NavigationException e) {
            assertTrue(e.hasCode(ErrorCode.FragmentIsNull));
        }
    }

    @Test
    public void backPressHandlerReturningFalseKeepsStack() throws NavigationException {
        Page first = new Page();
        push(first, "a");
        Page second = new Page();
        second.consume = false;
        push(second, "b");

        // With consume false the press is ignored: the second page stays on top and both entries
        // remain.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, activity.getCurrentFragment());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        second.consume = true;
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, activity.getCurrentFragment());
    }

    @Test
    public void goBackToPopsNamedEntry() throws NavigationException {
        push(new Page(), "a");
        push(new Page(), "b");
        activity.createNavigator().goBackTo("a");
        shadowOf(Looper.getMainLooper()).idle();
        // The count drops to 0, so goBackTo pops the named entry itself along with b above it.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
