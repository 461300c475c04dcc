/*
 * Drives a FragmentContainer that is the whole content of a FragmentActivity, pushing and popping
 * NodeFragment pages. The tests check hidden, resumed and user-visible state, the view children,
 * the stack size and the results passed back. PageA carries StackContracts.Marker and records the
 * last result it gets, PageB is a second page type with the same behaviour, and Dialog is a
 * NodeDialogFragment. setUp builds a fresh activity for each test, so every stack starts empty.
 */
package com.dorbevan.carrobot.stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pages pushed on and popped off the FragmentContainer, through the support Fragment's widened steps. */
@RunWith(RobolectricTestRunner.class)
public class FragmentStackTest {

    /**
     * The container expects its activity to implement FragmentContainerHost and hand back the
     * container it lives in.
     */
    public static class HostActivity extends FragmentActivity implements FragmentContainer.FragmentContainerHost {
        FragmentContainer container;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            container = new FragmentContainer(this);
            // Fragment views are placed into a container by its view id, so the container needs
            // one before any page is pushed.
            container.setId(View.generateViewId());
            setContentView(container);
            container.attachActivity(this);
        }

        @Override
        public FragmentContainer getFragmentContainer() {
            return container;
        }
    }

    public static class PageA extends NodeFragment implements StackContracts.Marker {
        Class<?> resultFrom;
        int resultCode;
        ResultType resultType;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A bare View is enough because the tests look only at visibility and parentage, not
            // at layout.
            return new View(getContext());
        }

        @Override
        public void onFragmentResult(Class<? extends NodeFragment> fragment, int requestCode, ResultType type, NodeFragmentBundle data) {
            resultFrom = fragment;
            resultCode = requestCode;
            resultType = type;
        }
    }

    public static class PageB extends PageA {
    }

    public static class Dialog extends NodeDialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(getContext());
        }
    }

    private FragmentContainer container;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so pushed pages can reach
        // the resumed state.
        container = Robolectric.buildActivity(HostActivity.class).setup().get().container;
    }

    @Test
    public void pushCoversTheTopAndPopShowsItAgain() {
        PageA a = (PageA) container.pushFragment(PageA.class, null);
        PageB b = (PageB) container.pushFragment(PageB.class, null);

        assertSame(b, container.getLastFragment());
        assertTrue(a.isHidden());
        assertTrue(b.isResumed());
        assertTrue(b.getUserVisibleHint());
        assertFalse(a.getUserVisibleHint());

        // Finishing the top page pops it, shows a again, and leaves only a's view as the
        // container's single child.
        b.finishFragment();

        assertEquals(1, container.getFragmentSize());
        assertFalse(b.isAdded());
        assertFalse(a.isHidden());
        assertTrue(a.getUserVisibleHint());
        assertSame(a.getView(), container.getChildAt(0));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void rootIsNeverPopped() {
        PageA a = (PageA) container.pushFragment(PageA.class, null);
        // With only one page on the stack, popFragment returns false and the page stays resumed.
        assertFalse(container.popFragment());
        assertSame(a, container.getLastFragment());
        assertTrue(a.isResumed());
    }

    @Test
    public void markedPageIsMovedUpInsteadOfCreatedAgain() {
        PageA a = (PageA) container.pushFragment(PageA.class, null);
        container.pushFragment(PageB.class, null);

        // Example: with the stack [a, b], pushing PageA returns a again and the size stays 2, so a
        // is moved above b instead of a third page being made.
        assertSame(a, container.pushFragment(PageA.class, null));
        assertEquals(2, container.getFragmentSize());
        assertSame(a, container.getLastFragment());
        assertFalse(a.isHidden());
        assertTrue(a.getUserVisibleHint());
    }

    @Test
    public void resultGoesToThePageBelowWhenThePageLeaves() {
        PageA a = (PageA) container.pushFragment(PageA.class, null);
        // Request code 7 must come back to a along with PageB's class and OK, and b's result must
        // be cleared once it has been delivered.
        PageB b = (PageB) a.startFragmentForResult(PageB.class, 7);
        b.setResult(NodeFragment.ResultType.OK);

        b.finishFragment();

        assertSame(PageB.class, a.resultFrom);
        assertEquals(7, a.resultCode);
        assertEquals(NodeFragment.ResultType.OK, a.resultType);
        assertFalse(b.hasResult());
    }

    @Test
    public void dialogIsFramedAndLeavesThePageBelowShown() {
        PageA a = (PageA) container.pushFragment(PageA.class, null);
        // A dialog leaves the page below shown, and its view is a FrameLayout holding one child,
        // added directly to the container.
        Dialog d = (Dialog) container.pushFragment(Dialog.class, null);

        assertFalse(a.isHidden());
        assertTrue(d.getView() instanceof FrameLayout);
        assertEquals(1, ((FrameLayout) d.getView()).getChildCount());
        assertSame(container, d.getView().getParent());
    }
}
