/*
 * Lets the user pick the navigation source: index 0 for the default row, 1 for the row shown only
 * when the "com.autonavi.minimap" package is installed, and 2 for the row shown only when
 * "com.baidu.BaiduMap" is installed. refreshSelection reads the stored source from PrefHelper,
 * hides rows whose app is missing, rebuilds the key-focus list and ticks one icon. Row clicks only
 * move the tick. OK stores the choice, posts a SettingEvent whose callback speaks the result, and
 * then reports the stored source to the CloseListener. D-pad keys walk focusViews by index, and
 * Enter clicks the focused view.
 */
package com.dorbevan.carrobot.ui.set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.event.SettingEvent;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.util.FocusHelper;
import com.dorbevan.util.PrefHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SetNaviChooseView extends LinearLayout
{
	public SetNaviChooseView(Context context)
	{
		super(context);
	}

	public SetNaviChooseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SetNaviChooseView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Told about every close, from OK, Cancel, Back or D-pad up; while it is null, OK still stores
	 * and posts, but Cancel and Back do nothing.
	 */
	private CloseListener closeListener;

	private TextView okButton;
	private TextView cancelButton;
	private ImageView defaultIcon, ampIcon, baiduIcon;
	private LinearLayout defaultLayout, ampLayout, baiduLayout;
	/**
	 * Holds 0, 1 or 2 once refreshSelection has run, which happens at the end of onFinishInflate;
	 * -1 exists only before that.
	 */
	private int selectedIndex = -1;

	/**
	 * Rebuilt by each refreshSelection in the order default row, visible app rows, Cancel, OK;
	 * focusIndex indexes into it, so Left and Right move along that order.
	 */
	private ArrayList<View> focusViews = new ArrayList<View>();
	private int focusIndex = 0;
	/**
	 * Bound to the main looper so the delayed focus request runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		okButton = (TextView) findViewById(R.id.setting_navi_ok);
		FocusHelper.setupFocus(okButton);
		cancelButton = (TextView) findViewById(R.id.setting_navi_cancel);
		FocusHelper.setupFocus(cancelButton);
		defaultIcon = (ImageView) findViewById(R.id.ivSetNaviDefault);
		ampIcon = (ImageView) findViewById(R.id.ivSetNaviAMap);
		baiduIcon = (ImageView) findViewById(R.id.ivSetNaviBaidu);

		defaultLayout = (LinearLayout) findViewById(R.id.setting_navi_default);
		defaultLayout.setOnClickListener(clickListener);
		FocusHelper.setupFocus(defaultLayout);
		ampLayout = (LinearLayout) findViewById(R.id.setting_navi_amp);
		ampLayout.setOnClickListener(clickListener);
		FocusHelper.setupFocus(ampLayout);
		baiduLayout = (LinearLayout) findViewById(R.id.setting_navi_baidu);
		baiduLayout.setOnClickListener(clickListener);
		FocusHelper.setupFocus(baiduLayout);

		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		// Runs last because it toggles the row visibility and icons bound above.
		refreshSelection();
	}

	/**
	 * Shared by the three rows and both buttons; the view is told apart by equals against the
	 * bound fields.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A row click only redraws the ticks and sets selectedIndex; nothing is stored until
			// OK.
			if (v.equals(defaultLayout))
			{
				defaultIcon.setImageResource(R.drawable.ic_checked);
				ampIcon.setImageResource(R.drawable.ic_unchecked);
				baiduIcon.setImageResource(R.drawable.ic_unchecked);
				selectedIndex = 0;
			} else if (v.equals(ampLayout))
			{
				defaultIcon.setImageResource(R.drawable.ic_unchecked);
				ampIcon.setImageResource(R.drawable.ic_checked);
				baiduIcon.setImageResource(R.drawable.ic_unchecked);
				selectedIndex = 1;
			} else if (v.equals(baiduLayout))
			{
				defaultIcon.setImageResource(R.drawable.ic_unchecked);
				ampIcon.setImageResource(R.drawable.ic_unchecked);
				baiduIcon.setImageResource(R.drawable.ic_checked);
				selectedIndex = 2;
			} else if (v.equals(okButton))
			{
				// The preference is written only when it differs, but the event below is posted
				// either way, so pressing OK on an unchanged choice still triggers the spoken
				// result.
				if(selectedIndex != PrefHelper.getNaviSource(SetNaviChooseView.this.getContext())){
					PrefHelper.setNaviSource(SetNaviChooseView.this.getContext(), selectedIndex);
				}
				sendNaviSetting(selectedIndex);
				if (closeListener != null)
				{
					// The source is read back from preferences after the write, so the listener
					// gets the stored value; confirm is false on this path as on Cancel.
					closeListener.onClose(false, PrefHelper.getNaviSource(LauncherApplication.getAppContext()));
				}
			} else if (v.equals(cancelButton))
			{
				closeView();
			}
		}
	};
	
	/**
	 * Voice prompts are re-enabled here only when a listener is set; on the OK path they are left
	 * to naviCallback after the tip is spoken.
	 */
	private void closeView(){
        if (closeListener != null)
        {
            closeListener.onClose(false, PrefHelper.getNaviSource(LauncherApplication.getAppContext()));
            SdsSampleMessages.enableVoicePrompt();
        }
	}
	
	/**
	 * Maps 1 to TYPE_GD_MAP and 2 to TYPE_BD_MAP; any other value, including 0 or -1, posts
	 * TYPE_APP_MAP.
	 */
	private void sendNaviSetting(int index){
		if(index == 1){
			EventBus.getDefault().post(new SettingEvent(SettingEvent.Type.TYPE_GD_MAP, "", naviCallback));
		}else if(index == 2){
			EventBus.getDefault().post(new SettingEvent(SettingEvent.Type.TYPE_BD_MAP, "", naviCallback));
		}else{
			EventBus.getDefault().post(new SettingEvent(SettingEvent.Type.TYPE_APP_MAP, "", naviCallback));
		}
	}
	
	/**
	 * Speaks the returned text as a tip; stopping the current tip first lets the new one start at
	 * once, and both onError and onComplete re-enable voice prompts, so prompts resume even when
	 * speech fails.
	 */
	SettingEvent.ResultCallback naviCallback = new SettingEvent.ResultCallback(){
		@Override
		public void onResult(String back) {
			TipTTSInfo tipInfo = new TipTTSInfo(back, new TTSInfo.Listener(){
				@Override
				public void onError() {
					SdsSampleMessages.enableVoicePrompt();
				}
				@Override
				public void onComplete() {
					SdsSampleMessages.enableVoicePrompt();
				}
			});
			TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
			TTSManager.getInstance().speak(tipInfo);
		}	
	};

	/**
	 * A stored source whose app is not installed falls back to 0 for display only. For example, a
	 * stored 2 without the second app gives index 0: that row is GONE, the default row is ticked,
	 * and the stored preference stays 2 until OK is pressed.
	 */
	private void refreshSelection()
	{
		focusViews.clear();
		focusViews.add(defaultLayout);

		int index = PrefHelper.getNaviSource(LauncherApplication.getAppContext());
		if (!DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.autonavi.minimap"))
		{
			if(index == 1){
				index = 0;
			}
			ampLayout.setVisibility(GONE);
		} else
		{
			ampLayout.setVisibility(VISIBLE);
			focusViews.add(ampLayout);
		}
		if (!DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.baidu.BaiduMap"))
		{
			if(index == 2){
				index = 0;
			}
			baiduLayout.setVisibility(GONE);
		} else
		{
			baiduLayout.setVisibility(VISIBLE);
			focusViews.add(baiduLayout);
		}

		focusViews.add(cancelButton);
		focusViews.add(okButton);

		selectedIndex = index;
		switch (selectedIndex)
		{
		case 1:
			defaultIcon.setImageResource(R.drawable.ic_unchecked);
			ampIcon.setImageResource(R.drawable.ic_checked);
			baiduIcon.setImageResource(R.drawable.ic_unchecked);
			break;
		case 2:
			defaultIcon.setImageResource(R.drawable.ic_unchecked);
			ampIcon.setImageResource(R.drawable.ic_unchecked);
			baiduIcon.setImageResource(R.drawable.ic_checked);
			break;
		default:
			defaultIcon.setImageResource(R.drawable.ic_checked);
			ampIcon.setImageResource(R.drawable.ic_unchecked);
			baiduIcon.setImageResource(R.drawable.ic_unchecked);
			break;
		}
	}

	/**
	 * Calling setVisibility(VISIBLE) directly redraws from the stored source, dropping any row
	 * click that was not confirmed.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		if (visibility == VISIBLE)
		{
			refreshSelection();
		}
	}

	/**
	 * This runs when this view or an ancestor changes visibility; hiding resets focusIndex to 0,
	 * so each showing starts focus at the default row.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == VISIBLE)
		{
			if (FocusHelper.isInputDeviceConnected())
			{
				// Focus is requested only when an input device is connected, and 300 ms later so
				// the views are laid out before requestFocus.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						setFocus(focusIndex);						
					}
				}, 300L);
			}
			// Reads the stored source again through refreshSelection, with its installed-app
			// check, and redraws the ticks from it.
			refreshSelection();
			switch (selectedIndex)
			{
			case 1:
				defaultIcon.setImageResource(R.drawable.ic_unchecked);
				ampIcon.setImageResource(R.drawable.ic_checked);
				baiduIcon.setImageResource(R.drawable.ic_unchecked);
				break;
			case 2:
				defaultIcon.setImageResource(R.drawable.ic_unchecked);
				ampIcon.setImageResource(R.drawable.ic_unchecked);
				baiduIcon.setImageResource(R.drawable.ic_checked);
				break;
			default:
				defaultIcon.setImageResource(R.drawable.ic_checked);
				ampIcon.setImageResource(R.drawable.ic_unchecked);
				baiduIcon.setImageResource(R.drawable.ic_unchecked);
				break;
			}
		} else
		{
			focusIndex = 0;
		}
	}

	public void setCloseListener(CloseListener listener)
	{
		closeListener = listener;
	}

	public interface CloseListener
	{
		/**
		 * Called when the chooser closes.
		 *
		 * @param confirm
		 * @param confirmedType
		 *            the stored navigation source
		 */
		void onClose(boolean confirm, int confirmedType);
	}

	/**
	 * Back and D-pad up close without saving; the event is always passed on to super, so the
	 * return value is super's.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_UP:
			closeView();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			focusPrevious();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			focusNext();
			break;
		case KeyEvent.KEYCODE_ENTER:
			clickFocused();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does not wrap: at index 0 the step gives -1, which is clamped back to 0, so focus stays on
	 * the first view.
	 */
	public void focusPrevious()
	{
		if (focusViews.size() > 0)
		{
			do
			{
				focusIndex--;
				if (focusIndex < 0)
				{
					focusIndex = 0;
				}
			} while (focusViews.get(focusIndex) == null);
			setFocus(focusIndex);
		}
	}

	/**
	 * Does not wrap: with five entries at index 4, the step gives 5, which is clamped to 4, so
	 * focus stays on OK.
	 */
	public void focusNext()
	{
		if (focusViews.size() > 0)
		{
			do
			{
				focusIndex++;
				if (focusIndex > focusViews.size() - 1)
				{
					focusIndex = focusViews.size() - 1;
				}
			} while (focusViews.get(focusIndex) == null);
			setFocus(focusIndex);
		}
	}

	/**
	 * The parameter shadows the field; callers pass the field, so the same index is used.
	 */
	protected void setFocus(int focusIndex)
	{
		View v = focusViews.get(focusIndex);
		if (v != null)
		{
			v.requestFocus();
		}
	}

	/**
	 * Clicks through callOnClick, so Enter follows the same clickListener path as a touch.
	 */
	protected void clickFocused()
	{
		if(focusViews != null && focusViews.size() > focusIndex){
			focusViews.get(focusIndex).callOnClick();
		}
	}
}
