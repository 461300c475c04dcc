package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of com.dorbevan.carrobot.stack.NodeFragment. The support library keeps Fragment's
 * lifecycle steps and its index package-private; this class, in the support package, opens
 * them to the stack, which gates the steps on the fragment being the top page.
 */
public class StackFragment extends Fragment {

	/** The fragment manager's index of the fragment, -1 while it is not active there. */
	public static int getIndex(Fragment fragment) {
		return fragment.mIndex;
	}

	@Override
	void performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The manager adds whatever view this leaves in mView, so a page may wrap its content.
		mView = performCreatePageView(inflater, container, savedInstanceState);
	}

	/** Creates the page's view through onCreateView; subclasses may wrap what it returns. */
	protected View performCreatePageView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.performCreateView(inflater, container, savedInstanceState);
		return mView;
	}

	@Override
	protected void performCreate(Bundle savedInstanceState) {
		super.performCreate(savedInstanceState);
	}

	@Override
	protected void performStart() {
		super.performStart();
	}

	@Override
	protected void performResume() {
		super.performResume();
	}

	@Override
	protected void performPause() {
		super.performPause();
	}

	@Override
	protected void performStop() {
		super.performStop();
	}

	@Override
	protected void performDestroyView() {
		super.performDestroyView();
	}

	@Override
	protected void performDestroy() {
		super.performDestroy();
	}
}
