/*
 * A full-screen text search panel that turns typed text into a navigation request through
 * SdsSampleMessages. The two-argument constructor inflates the layout and wires two entry points,
 * the search button and the keyboard action key. Both read the edit field, turn a lone Latin
 * letter into that letter plus a dot, and send the text on. The button path first asks
 * PoiTypeHelper whether the text names a place category and chooses a category or name search; the
 * keyboard path searches by name. Making the view visible resets the field and raises the soft
 * keyboard, while hiding, detaching or going back closes it.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.poi.PoiTypeHelper;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.util.DeviceUtils;

public class NaviSearchScreenView extends FrameLayout {
	private static final String TAG = "NaviSearchScreenView";

	public NaviSearchScreenView(Context context) {
		super(context, null);
	}

	public NaviSearchScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Start time for the inflate-and-wire cost that is logged once the click listener is
		// installed.
		long beginTime = System.currentTimeMillis();
		AILog.d(TAG, "onCreateView start");
		View.inflate(context, R.layout.screen_navigation_search_view, this);

		// Both views come from the layout inflated just above, so these lookups must follow the
		// inflate call.
		mEditText = (EditText) this.findViewById(R.id.search_text);
		mButtonSearch = ( TextView ) this.findViewById(R.id.search_button);
		mButtonSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Every space is removed, so "gas station" becomes "gasstation"; text that is
                // empty or only spaces sends nothing.
                String strKey = mEditText.getText().toString().replaceAll(" ", "");
                if (TextUtils.isEmpty(strKey)) {
                    return;
                }

                boolean isSpace = false;
                for (int i = 0; i < strKey.toCharArray().length; i++) {
                    if (strKey.toCharArray()[i] == ' ') {
                        isSpace = true;
                    }
                }
                if (isSpace) {
                    return;
                }

                // A single letter such as "a" becomes "a." before searching; a single digit or
                // longer text is left unchanged.
                if (strKey.length() == 1 && strKey.matches("[a-zA-Z]+")) {
                    strKey += ".";
                }

                // A non-empty type code means the text matches a known place category, so a
                // category search is sent; otherwise the text is searched as a place name.
                String typeCode = PoiTypeHelper.getTypeCode(strKey);
                if (TextUtils.isEmpty(typeCode)) {
                    SdsSampleMessages.navigateToPoiName(strKey);
                } else {
                    SdsSampleMessages.navigateToPoiType(strKey);
                }

                DeviceUtils.hideSoftInput(mEditText.getContext(), mEditText);

                // The button hides itself after a search; setVisibility(VISIBLE) shows it again.
                mButtonSearch.setVisibility(View.GONE);
            }
		});
		long endTime = System.currentTimeMillis();
		AILog.d(TAG, "onCreateView end, cost:" + (endTime - beginTime) );
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from covering the screen with its own
		// full-screen editor, for example in landscape.
		mEditText.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI );
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				// The five listed actions start a search; any other action id skips the switch,
				// and true is still returned, so the action counts as handled either way.
				switch (actionId) {  
        			case EditorInfo.IME_ACTION_UNSPECIFIED:
		       		case EditorInfo.IME_ACTION_NONE:
		       		case EditorInfo.IME_ACTION_GO:
		       		case EditorInfo.IME_ACTION_SEARCH:
        			case EditorInfo.IME_ACTION_DONE: {  
                    		// A hardware Enter arrives as key events, and only its ACTION_DOWN
                    		// searches, so the release does not send a second request;
                    		// soft-keyboard action buttons pass a null event and search directly.
                    		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    			break;
                    		}
                    		// Unlike the button path, only the ends are trimmed, so inner spaces
                    		// stay, and empty text is still sent.
                    		String strKey = mEditText.getText().toString().trim();
                    		if (strKey.length() == 1 && strKey.matches("[a-zA-Z]+")) {
                    			strKey += ".";
                    		}
		       				SdsSampleMessages.navigateToPoiName(strKey);
        			} break;  
        		}
				return true;
			}
		});
	}

	EditText mEditText;
	TextView mButtonSearch;

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Each time the panel is shown it starts over: empty field, grey hint, focus with the
		// keyboard up, voice prompt turned off and the search button visible again.
		if(visibility == VISIBLE)
		{
			mEditText.setText("");
			mEditText.setHintTextColor(Color.GRAY);
			mEditText.setHint(LauncherApplication.getAppContext().getString(R.string.navi_search_hint));
			mEditText.setFocusableInTouchMode(true);
			mEditText.requestFocus();
			DeviceUtils.showSoftInput(getContext(), mEditText);
			SdsSampleMessages.disableVoicePrompt();
			mButtonSearch.setVisibility(View.VISIBLE);
		}
		else
		{
			// Any visibility other than VISIBLE closes the keyboard.
			DeviceUtils.hideSoftInput(mEditText.getContext(), mEditText);
		}
	}

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DeviceUtils.showSoftInput(getContext(), mEditText);
    }

     @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DeviceUtils.hideSoftInput(mEditText.getContext(), mEditText);
    }

	public void onKeyBack()
	{
		// The keyboard is closed before the dialog system is asked to go back.
		DeviceUtils.hideSoftInput(getContext(), mEditText);
		SdsSampleMessages.goBack();
	}

	public void showSoft()
	{
		DeviceUtils.showSoftInput(getContext(), mEditText);
	}
}
