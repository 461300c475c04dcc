/*
 * Base page for dialog-like fragments. The content view is wrapped in a FrameLayout, at full
 * width, wrap-content height and centred, and the wrapper becomes the touch target for the area
 * around the content. While mOutsideEventPerform is false the wrapper consumes every touch that
 * reaches it. showBackground switches the wrapper's backdrop between DIALOG_BG_COLOR and fully
 * transparent.
 */
package com.dorbevan.carrobot.stack;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class NodeDialogFragment extends NodeFragment implements View.OnTouchListener {
   public static final int DIALOG_BG_COLOR = 0xA0000000;

   private boolean mOutsideEventPerform = false;

   public static final int STYLE_NORMAL = 1;

   public NodeDialogFragment() {
   }

   @Override
   protected View performCreatePageView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View contentView = super.performCreatePageView(inflater, container, savedInstanceState);
      FrameLayout layout = new FrameLayout(getContext());
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      layout.addView(contentView, params);
      return layout;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      // The flag is reset each time the view is created, so outside touches are consumed by
      // default.
      view.setOnTouchListener(this);
      mOutsideEventPerform = false;
   }

   public View showBackground(boolean isShow) {
      View view = getView();
      if (view != null) {
         view.setBackgroundColor(isShow ? DIALOG_BG_COLOR : 0x00000000);
      }
      // Returns the root view, or null when no view exists yet, in which case nothing is changed.
      return view;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      // Returning true consumes the event at the wrapper; setOutsideEventPerform(true) makes it
      // return false so the touch is not consumed here.
      return !mOutsideEventPerform;
   }

   /**
    * 对话框外部touch事件处理。
    * @param isPerform
    *       True: 执行对话框外部touch事件; False: 不执行对话框外部touch事件。
    */
   public void setOutsideEventPerform(boolean isPerform) {
      mOutsideEventPerform = isPerform;
   }

   public boolean getOutsideEventPerfom() {
      return mOutsideEventPerform;
   }

}
