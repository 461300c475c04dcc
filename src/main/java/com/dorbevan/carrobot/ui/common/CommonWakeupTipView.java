/*
 * A FrameLayout holding an icon and a tip text that run paired forward and reverse animations
 * while the view is effectively visible. Visibility callbacks recompute that state by walking the
 * parent chain, then either start the animations or cancel and clear them. The animating flag
 * keeps a repeated start or stop from redoing the work. Children are looked up after inflation, so
 * the layout must contain both ids.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.util.Interpolators;

public class CommonWakeupTipView extends FrameLayout {

	private ImageView icon;
	private TextView tipText;
	private Animation showAnim,hideAnim;
	private boolean visible = true;
	private boolean animating = false;
	
	public CommonWakeupTipView(Context context) {
		super(context);
	}
	public CommonWakeupTipView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	public CommonWakeupTipView(Context context,AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		icon = (ImageView)findViewById(R.id.img_wakeup_tip_imageview);
		tipText = (TextView)findViewById(R.id.img_wakeup_tip_textview);
		// Fills the placeholder of the tip string resource with a fixed name string.
		tipText.setText(String.format(getResources().getString(R.string.comm_wakeup_tip_txt), "\u841d\u535c"));
		super.onFinishInflate();
	}
	
	private void showTip(){
		// Both animations are loaded on the first show and reused afterwards.
		if (showAnim == null) {
			showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.atention);
			showAnim.setInterpolator(Interpolators.interpolator);
		}
		if (hideAnim == null) {
			hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.atentionverse);
			hideAnim.setInterpolator(Interpolators.interpolator);
		}
		if(!animating){
			animating = true;
			icon.setAnimation(showAnim);
			// The icon gets the forward animation and the text gets the reverse one, and both
			// start together.
			tipText.setAnimation(hideAnim);
			showAnim.startNow();
			hideAnim.startNow();
		}
	}
	
	private void hideTip(){
		if(animating){
			animating = false;
			if (hideAnim != null) {
				hideAnim.cancel();
				hideAnim.reset();
			}
			if (showAnim != null) {
				showAnim.cancel();
				showAnim.reset();
			}
			icon.setAnimation(null);
			tipText.setAnimation(null);
		}
	}

	/**
	 * Effective visibility requires this view and every ancestor below the root to be VISIBLE, so
	 * a GONE parent stops the animation.
	 */
	private void refreshVisibility(){
		visible = (getVisibility() == View.VISIBLE);
		if (visible) {
			ViewParent parent = getParent();
			while (parent != getRootView()) {
				if (((ViewGroup) parent).getVisibility() != View.VISIBLE) {
					visible = false;
					break;
				}
				parent = parent.getParent();
			}
		}
		if(visible){
			showTip();
		}else{
			hideTip();
		}
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		refreshVisibility();
	}
	/**
	 * Window visibility changes run the same check as local ones.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		refreshVisibility();
	}
}
