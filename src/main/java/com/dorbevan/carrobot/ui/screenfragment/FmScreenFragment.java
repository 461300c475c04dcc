/*
 * Hosts an FmScreenView as the fragment's entire content and forwards each guarded lifecycle step
 * from BaseFragment to it. On creation it also asks UpdateResourceService for a music resource
 * update when EdogManager says one is needed. The view is prepared in onCreateView and destroyed
 * after BaseFragment's onDestroyView. Key presses and focus notices are passed to it.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.edog.EdogManager;
import com.dorbevan.carrobot.service.UpdateResourceService;
import com.dorbevan.carrobot.ui.screen.FmScreenView;

public class FmScreenFragment extends BaseFragment {

    protected static final String TAG = FmScreenFragment.class.getSimpleName();
    private FmScreenView screenView = null;
    private FrameLayout mLayout = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        // Created once per onCreate; every onCreateView prepares this same instance.
        screenView = new FmScreenView(getActivity());

        // The flag is cleared right after the service is asked to start, not when the update
        // finishes, so later fragment creations do not request it again.
        if (EdogManager.getInstance().isMusicUpdateNeeded()) {
            Intent intent = new Intent(getActivity(), UpdateResourceService.class);
            intent.setAction("com.quavador.action_res_music_update");
            getActivity().startService(intent);
            EdogManager.getInstance().setMusicUpdateNeeded(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is ready before super starts page tracking, and it is returned as the fragment
        // root.
        screenView.onCreateView(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");

        return screenView;
    }

    @Override
    public void onPause() {
        // Only logs; the guarded pause runs inside super.onPause.
        super.onPause();
        AILog.d(TAG, "Activity onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AILog.d(TAG, "Activity onResume");
    }

    @Override
    public void onRealStart() {
        AILog.d(TAG, "onStart");
        // Passes a new empty Bundle on each start, so the view gets no saved arguments.
        screenView.onStart(new Bundle());
    }

    @Override
    public void onRealResume() {
        AILog.d(TAG, "onResume");
        screenView.onResume(new Bundle());
    }

    @Override
    public void onRealPause() {
        AILog.d(TAG, "onPause");
        screenView.onPause();
    }

    @Override
    public void onRealStop() {
        AILog.d(TAG, "onStop");
        screenView.onStop();
    }

    @Override
    public void onDestroyView() {
        // super first, so an onRealStop still owed by BaseFragment reaches the view before
        // onDestroy.
        super.onDestroyView();
        AILog.d(TAG, "onDestroyView");
        screenView.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are refused once the view is torn down, because mIsViewCreated is false then.
        return !mIsViewCreated ? false : screenView.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        // Page name for the tracking events sent from BaseFragment.
        return Page.Fm.getPageDesc();
    }

    @Override
    public void notifyViewFocus(boolean isFocus) {
        super.notifyViewFocus(isFocus);
        // screenView is null only before onCreate; super is notified in every case.
        if (screenView != null) {
            screenView.notifyViewFocus(isFocus);
        }
    }
}
