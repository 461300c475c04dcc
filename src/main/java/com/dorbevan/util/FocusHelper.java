/*
 * Styles views for focus navigation with a Bluetooth LE input device. setupFocus makes a view
 * focusable even in touch mode, keeps focus on the view rather than its children, and hooks touch
 * and focus listeners. The focus drawable appears only while BtLeCommServiceConnector reports a
 * connection; otherwise the background is transparent. highlightFocus and resetFocusStyle set or
 * clear that style directly. Each style change re-applies the same padding, since a new background
 * drawable can bring its own padding.
 */
package com.dorbevan.util;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;

public class FocusHelper {
    public static void setupFocus(View view){
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setClickable(true);
		// Children cannot take focus, so key navigation lands on this view as one unit.
		if (view instanceof ViewGroup) {
			((ViewGroup) view)
					.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
        //pad the view by the focus padding
        int subFocusSize = view
                .getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.comm_focus_padding);
        view.setPadding(subFocusSize,subFocusSize,subFocusSize,subFocusSize);

        //on release, click the view unless it already has focus
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                        // In touch mode, a tap on an unfocused focusable view only takes focus and
                        // does not click, so the click is fired here. A focused view already
                        // clicks through its normal handling, so this is skipped to avoid a second
                        // click.
                        if(!v.hasFocus())//if has got focus, don't trigger click here
                            v.performClick();
                        AILog.d("FocusHelper","ACTION_UP isTouchMode:"+v.isInTouchMode()+",view:"+v);
                        break;
                    default:break;
                }
                // Returning false lets the view's own touch handling run, which is what gives it
                // focus.
                return false;//don't consume this event
            }
        });

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The connection is checked on every change, and the same style is set whether
                // focus is gained or lost; hasFocus is only logged.
                if(isInputDeviceConnected())
                    v.setBackgroundResource(R.drawable.focus_selector);
                else
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.transparent));
                //pad the view by the focus padding
                int subFocusSize = v
                        .getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.comm_focus_padding);
                v.setPadding(subFocusSize,subFocusSize,subFocusSize,subFocusSize);

                AILog.e("FocusHelper","FocusChange hasFocus:"+hasFocus+",isInputDevConnected:"
                        +isInputDeviceConnected()+"\nview:"+v);
            }
        });
    }
    public static boolean isInputDeviceConnected(){
        return BtLeCommServiceConnector.getInstance().isConnected();
    }
	/**
	 * Without a connected input device the view is left untouched.
	 */
	public static void highlightFocus(View view) {
        if(isInputDeviceConnected()){
            view.setBackgroundResource(R.drawable.ic_inputdev_focus);
            view.setClickable(true);

            //pad the view by the focus padding
            int subFocusSize = view
                    .getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.comm_focus_padding);
            view.setPadding(subFocusSize,subFocusSize,subFocusSize,subFocusSize);
        }
	}
    public static void resetFocusStyle(View view){
        view.setBackgroundColor(Color.TRANSPARENT);
        //pad the view by the focus padding
        int subFocusSize = view
                .getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.comm_focus_padding);
        view.setPadding(subFocusSize,subFocusSize,subFocusSize,subFocusSize);
    }

}
