/*
 * Base class for pages kept on a stack by a FragmentContainer, which it reaches through the host
 * activity. Navigation calls are passed to that container. The bundle-only variants first ask
 * PluginManager for the page class through a "getPageInfo" message keyed by the bundle's action,
 * then push or replace that class. Results go to a weakly held receiver page through setResult.
 * The perform* lifecycle hooks run only while isTopActiveFragment holds, and hide or show maps
 * onto pause or resume. A bundle flagged as new is handed over once on the next resume.
 */
package com.dorbevan.carrobot.stack;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.StackFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.autonavi.plugin.MsgCallback;
import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.PluginMsg;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class NodeFragment extends StackFragment{
	
	/**
	 * Sentinel request code, used for pushes that ask for no result and as the default of
	 * mRequestCode.
	 */
	public final static int INVALID_REQUEST_CODE = -1;
	
	/**
	 * Result state read by getResultType and getResult; hasResult is true when either this is not
	 * NONE or mResultData is set.
	 */
	protected ResultType mResultType=ResultType.NONE;
	protected NodeFragmentBundle mResultData;
	protected int mRequestCode = INVALID_REQUEST_CODE;
	
	/**
	 * Held weakly so the receiving page can be collected; setResult skips delivery once the
	 * reference is cleared.
	 */
	private WeakReference<NodeFragment> mFragmentResultReciver;
	
	private NodeFragmentBundle mNodeFragmentBundle;
	/**
	 * Set by setHasNewBundle and cleared by the next performResume that passes the top-active
	 * check.
	 */
	private boolean mHasNewBundle;
	/**
	 * True from performCreate until performDestroy.
	 */
	private boolean mIsActive;
	/**
	 * Kept by onResume and onPause; performPause reads it so an already paused page is not paused
	 * a second time.
	 */
	private boolean mIsPaused;
	
	public static enum ResultType{
		NONE,
		OK,
		CANCEL
	}
	
    public void onViewCreated(View view, Bundle savedInstanceState){
    	super.onViewCreated(view, savedInstanceState);
    }
	
	/**
	 * Showing or hiding a page on the stack goes through the gated performPause and performResume,
	 * so only the top-active page reacts.
	 */
	public void onHiddenChanged (boolean hidden){
		super.onHiddenChanged(hidden);
		if (hidden){
			this.performPause();
		}else{
			this.performResume();
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus){
		
	}
	
	protected FragmentActivity mBaseActivity;
    /**
     * Prefers the currently attached activity and falls back to mBaseActivity when getActivity
     * returns null after detaching.
     */
    public final FragmentActivity getBaseActivity() {
        return super.getActivity() != null ? super.getActivity() : mBaseActivity;
    }
	
	/**
	 * Throws RuntimeException if there is no activity or the activity does not implement
	 * FragmentContainerHost; every navigation method below goes through here, so calling them in
	 * either case throws.
	 */
	final FragmentContainer.FragmentContainerHost getFragmentContainerDelegater() {
		FragmentActivity  activity = getBaseActivity();
		if (activity == null) {
			throw new RuntimeException("unattach fragment");
		}
		if (!(activity instanceof FragmentContainer.FragmentContainerHost)) {
			throw new RuntimeException("did not implement container delegate");
		}
		return (FragmentContainer.FragmentContainerHost) activity;
	}

	public final NodeFragment startFragment(Class<? extends NodeFragment> clazz) {
        return startFragment(clazz, null);
    }

    public final NodeFragment startFragment(Class<? extends NodeFragment> clazz, NodeFragmentBundle bundle) {
        return getFragmentContainerDelegater().getFragmentContainer().pushFragment( clazz, bundle , INVALID_REQUEST_CODE, true, false);
    }
    
    public final NodeFragment startFragmentForResult(Class<? extends NodeFragment> clazz,final int requestCode) {
    	return startFragmentForResult(clazz,null,requestCode);
    }

    public  final NodeFragment startFragmentForResult(Class<? extends NodeFragment> clazz, NodeFragmentBundle bundle,final int requestCode) {
    	return getFragmentContainerDelegater().getFragmentContainer().pushFragment( clazz, bundle, requestCode, true, false);
    }
    
    /**
     * Asynchronous: the page class is resolved by the plugin lookup first and the push happens in
     * its callback, so nothing is returned.
     */
    public final void startFragmentForResult(NodeFragmentBundle bundle,final int requestCode) {
		openFragment(bundle, new BundleLauncher() {
			@Override
			public void launch(Class<? extends NodeFragment> fragment, NodeFragmentBundle bundle) {
				startFragmentForResult(fragment,bundle,requestCode);
			}
		});
	}
    
    public final NodeFragment replaceFragment(Class<? extends NodeFragment> clazz) {
        return replaceFragment(clazz, null);
    }

    public final NodeFragment replaceFragment(Class<? extends NodeFragment> clazz, NodeFragmentBundle bundle) {
        return getFragmentContainerDelegater().getFragmentContainer().replaceFragment( clazz, bundle , INVALID_REQUEST_CODE);
    }
	
	public final void replaceFragment(NodeFragmentBundle bundle){
		openFragment(bundle,new BundleLauncher() {
			@Override
			public void launch(Class<? extends NodeFragment> fragment, NodeFragmentBundle bundle) {
				replaceFragment(fragment,bundle);
			}
		});
		
	}
	
    /**
     * Wraps the intent so that its action, package and extras become the bundle used for the
     * lookup.
     */
    @Deprecated
	public final void startFragment(final Intent intent) {
		openFragment(new NodeFragmentBundle(intent), new BundleLauncher() {
			@Override
			public void launch(Class<? extends NodeFragment> fragment, NodeFragmentBundle bundle) {
				startFragment(fragment,bundle);
			}
		});
	}
	
	public final void startFragment(final NodeFragmentBundle bundle){
		openFragment(bundle, new BundleLauncher() {
			@Override
			public void launch(Class<? extends NodeFragment> fragment, NodeFragmentBundle bundle) {
				startFragment(fragment,bundle);
			}
		});
	}
	
	/**
	 * Sends "getPageInfo" to the bundle's package name with its action, reads the "pageClass"
	 * entry of the reply, and hands that class and the original bundle to the launcher.
	 */
	private void openFragment(final NodeFragmentBundle bundle, final BundleLauncher launcher){
		PluginMsg msg = new PluginMsg(bundle.getPackageName(), "getPageInfo");
		msg.put("action", bundle.getAction());
		PluginManager.sendMsg(msg, new MsgCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void callback(Map<String, Object> data) {
				@SuppressWarnings("rawtypes")
				Class pageClass = (Class) data.get("pageClass");
				launcher.launch(pageClass,bundle);
			}

			@Override
			public void error(Throwable err, boolean isCallbackError) {
				
			}
		});
	}
	public void finishFragment() {
		finishFragment(true);		
	}
	/**
	 * When animated, hides the soft keyboard from the focused view before removal; with false the
	 * keyboard state is left alone.
	 */
	public void finishFragment(boolean bNeedAnimation) {
		if( bNeedAnimation) { 
			Activity activity = getBaseActivity();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					View focusView = activity.getCurrentFocus();
					if (focusView != null) {							
						imm.hideSoftInputFromWindow(focusView.getWindowToken(),
								0);
					}
				}
			}			
		}
		getFragmentContainerDelegater().getFragmentContainer().removeFragment(this);
	}

	/**
	 * Called from performResume with the current arguments, only after setHasNewBundle was called.
	 */
	protected void onNewNodeFragmentBundle(NodeFragmentBundle bundle) {		
	}
    
    protected final void setHasNewBundle() {
		this.mHasNewBundle = true;
	}
    
    /**
     * 关闭到指定层级
     * @param pos
     */
    public final void finishFragmentByStep(int pos){
    	getFragmentContainerDelegater().getFragmentContainer().popToPosition(pos,null,false);
    }
    
    /**
     * 关闭所有层级，除了根层级
     */
    public final void finishAllFragmentsWithoutRoot(){
    	getFragmentContainerDelegater().getFragmentContainer().popFragment();
    }
    
    /**
     * True if the container reports this fragment as popped, or, for a nested fragment whose
     * parent is a NodeFragment, if the parent is; a nested child of the top page therefore counts
     * as active. With no NodeFragment parent and no match it is false.
     */
    protected final boolean isTopActiveFragment(){
    	FragmentContainer fragmentContainer = getFragmentContainerDelegater().getFragmentContainer();
    	if (fragmentContainer.isFragmentPopped(this)) {
			return true;
		}
    	NodeFragment parentNodeFragment = null;
    	Fragment parentFragment = getParentFragment();
    	// The instanceof test already fails for a null parent.
    	if (parentFragment != null && parentFragment instanceof NodeFragment) {
			parentNodeFragment = ((NodeFragment)parentFragment);
		}else{
			return false;
		}
    	return fragmentContainer.isFragmentPopped(parentNodeFragment);
    }
	
	public static enum ON_BACK_TYPE {
		/** 正常返回 */
		TYPE_NORMAL,
		/** 返回并且结束 */
		TYPE_FINISH,
		/** 忽略返回 */
		TYPE_IGNORE
	}
	
	/** 内部Fragment的返回处理 */
	public ON_BACK_TYPE onBackPressed() {
		return ON_BACK_TYPE.TYPE_NORMAL;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * Feeds the event to the container's intercept logic, then passes false so the container may
	 * intercept touches again.
	 */
	protected void onRequestDisallowTouchEvent(MotionEvent event) {
		getFragmentContainerDelegater().getFragmentContainer().onInterceptTouchEvent(event);
		getFragmentContainerDelegater().getFragmentContainer().requestDisallowInterceptTouchEvent(false);
	}
	protected void setResultReceiver(NodeFragment recver) {
		mFragmentResultReciver = new WeakReference<NodeFragment>(recver);
	}
	
	public ResultType getResultType() {
		return mResultType;
	}
	
	public NodeFragmentBundle getResult() {
		return mResultData;
	}
	
	public int getRequestCode() {
		return this.mRequestCode;
	}
	
	public final void setResult(ResultType type){
		setResult(type,null);
	}
	
	/**
	 * Stores the result, then delivers it at once to the receiver if it is still alive. For
	 * example, with mRequestCode 5, setResult(OK, data) calls receiver.onFragmentResult(thisClass,
	 * 5, OK, data); without a set code the receiver sees -1.
	 */
	public final void setResult(ResultType type,NodeFragmentBundle data){
		mResultType=type;
		mResultData=data;
		NodeFragment reciver = mFragmentResultReciver!=null ? mFragmentResultReciver.get() : null;
		if(reciver!=null){
			reciver.onFragmentResult(getClass(), getRequestCode(), mResultType, mResultData);
		}
	}
	/**
	 * Resets both fields, so hasResult returns false afterwards.
	 */
	protected final void cleanResult() {
		mResultType = ResultType.NONE;
		mResultData = null;
	}
	
	/**
	 * Data with type NONE still counts as a result.
	 */
	public boolean hasResult(){
		return mResultType!=ResultType.NONE||mResultData!=null;
	}
	
	public void onFragmentResult(final Class<? extends NodeFragment> fragment,int requestCode,final ResultType type,final NodeFragmentBundle data){}
	
	protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Registration is skipped silently while the fragment is not added.
		if(isAdded())
		getBaseActivity().registerReceiver(receiver, filter);
	}
	
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		// Skipped when detached or when the receiver is null.
		if(getBaseActivity() != null && receiver !=null)
		getBaseActivity().unregisterReceiver(receiver);
	}
	
	
	
	/**
	 * Lets start, start-for-result and replace share the single plugin lookup in openFragment.
	 */
	private interface BundleLauncher{
		public void launch(Class<? extends NodeFragment> fragment,NodeFragmentBundle bundle);
	}
	
	
	
	public void onResume(){
		super.onResume();
		mIsPaused = false;
	}
	
	
	
	public void onPause(){
		super.onPause();
		mIsPaused = true;
	}
	
	public void onTurnPage(){

	}

	public boolean isPaused() {
		return mIsPaused;
	}
	
	public boolean  isActive(){
		return mIsActive;
	}
	
	@Override
	protected final void performPause() {
		// Forwards the pause only for the top-active page and only if onPause has not already run.
		if (isTopActiveFragment() && !mIsPaused) {
			super.performPause();
		}
	}

	@Override
	protected final void performResume() {
		if (isTopActiveFragment()) {
			// The page is resumed before onNewNodeFragmentBundle runs; the flag is cleared
			// afterwards so the bundle is delivered once.
			super.performResume();
			if (mHasNewBundle) {
				onNewNodeFragmentBundle(getNodeFragmentArguments());
				mHasNewBundle = false;
			}
		}
	}
	@Override
	protected final void performStart() {
		// Start and stop are likewise forwarded only while the page is top-active.
		if (isTopActiveFragment()) {
			super.performStart();
		}
	}
	
	@Override
	protected final void performStop() {
		if (isTopActiveFragment()) {
			super.performStop();
		}
	}
	
	@Override
	protected final void performCreate(Bundle savedInstanceState) {
		super.performCreate(savedInstanceState);
		mIsActive = true;
	}

	@Override
	protected View performCreatePageView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.performCreatePageView(inflater, container, savedInstanceState);
	}

	@Override
	protected void performDestroyView() {
		super.performDestroyView();
	}

	@Override
	protected void performDestroy() {
		super.performDestroy();
		mIsActive = false;
	}

	public void setNodeFragmentBundleArguments(NodeFragmentBundle nodeFragmentBundle) {
		mNodeFragmentBundle = nodeFragmentBundle;
	}

	public NodeFragmentBundle getNodeFragmentArguments() {
		return mNodeFragmentBundle;
	}
	
	public void hideInputMethod(View view){
		// Hides the keyboard for the view's application window.
		InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public void onDestroy(){
		super.onDestroy();
	}

	/**子线程调用主线程的逻辑*/
	public void runOnUiThread(Runnable action) {
		Activity activity = getBaseActivity();
		if (activity != null && action!=null) {
			activity.runOnUiThread(action);
		}
	}
	
	public void notifyViewFocus(boolean hasWindowFocus) {
	}
}
