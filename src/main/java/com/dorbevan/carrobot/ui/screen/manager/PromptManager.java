/*
 * Singleton that turns per-page prompt UI actions into calls on registered PromptListener objects,
 * with one private fan-out method per page. It also reports a dialog-wakeup analytics event for
 * the navigation, call, setting and traffic dialogs. Navigation prompts read the navigation state
 * from NaviManager to decide hasPoi. VIEW_ACTION_ERROR_NAVIPAGE goes to the jumper instead and
 * returns false, which removes the cached action, while every other action returns true. destroy()
 * clears the listeners but keeps the singleton.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.uiaction.UIAction;

import org.json.JSONObject;

public class PromptManager extends BaseManager {
	private static PromptManager mPromptManager;
	private PromptManager() {
	}
	
	/**
	 * Created lazily and synchronized; destroy() never clears the field, so later calls return the
	 * same instance.
	 */
	public static synchronized PromptManager getInstance() {
		if (mPromptManager == null)
			mPromptManager = new PromptManager();
		return mPromptManager;
	}
	
	@Override 
	public boolean onUIAction(UIAction uiAction) {
		
		boolean processed = true;
		super.onUIAction(uiAction);
		switch (uiAction.getViewAction()) {
		case VIEW_ACTION_TIPS_MAINPAGE:
			onMainPagePrompt();
			break;
		case VIEW_ACTION_TIPS_MUSICPAGE:
			onMusicPagePrompt();
			break;
		case VIEW_ACTION_TIPS_NAVIDLGPAGE: {
			// hasPoi is true only when navigating in the foreground with an extra present. For
			// example, navigating with hasPoiBg true gives true && false = false, and a null extra
			// always sends false with no extra.
			boolean hasPoi = NaviManager.getInstance().isNavigating();
			boolean hasPoiBg = NaviManager.getInstance().getIsNavigatingInBackground();
			if (uiAction.getExtra() != null)
				onNaviPagePrompt(hasPoi && !hasPoiBg, uiAction.getExtra());
			else onNaviPagePrompt(false, null);
			CountlyTracker.reportEvent(EventNameMapper.buildEvent("Navi", "DlgWakeup"));
		}
			break;
		case VIEW_ACTION_TIPS_NAVIPAGE:
			// The plain navigation page passes isNavigating() unchanged, ignoring background
			// state, and sends no extra.
			onNaviPagePrompt(NaviManager.getInstance().isNavigating(), null);
			break;
		case VIEW_ACTION_TIPS_CALLOUTPAGE:
		// Outgoing-call and missed-call prompts fall through to the same handler and the same Call
		// event.
		case VIEW_ACTION_TIPS_MISSCALLPAGE:
			onCallPagePrompt();
			CountlyTracker.reportEvent(EventNameMapper.buildEvent("Call", "DlgWakeup"));
			break;
		case VIEW_ACTION_TIPS_SETPAGE:
			onSetPagePrompt();
			CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "DlgWakeup"));
			break;
		case VIEW_ACTION_TIPS_TRAFFICPAGE:
			onTrafficPagePrompt();
			break;
		case VIEW_ACTION_TIPS_TRAFFICDLGPAGE:
			onTrafficDlgPagePrompt(uiAction.getExtra());
			CountlyTracker.reportEvent(EventNameMapper.buildEvent("Traffic", "DlgWakeup"));
			break;
		case VIEW_ACTION_ERROR_NAVIPAGE:
			getJumper().onErrorTipAction(uiAction);
			// The jumper handles this, not the listeners, so the cached action is dropped below.
			processed = false;
			break;
		default:
			break;
		}
		
		if (!processed) {
			super.removeCachedUIAction(uiAction);
		}
		
		return processed;
	}
	
	private void onMainPagePrompt() {
		PromptListener l;
		// Each registered listener is cast to PromptListener, so all of them must implement it;
		// null entries are skipped.
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				l.onMainPagePrompt();
			}
		}
	}
	
	private void onMusicPagePrompt() {
		PromptListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				// hasMusic is always passed as true.
				l.onMusicPagePrompt(true);
			}
		}
	}
	
	private void onNaviPagePrompt(boolean hasPoi, JSONObject extra) {
		PromptListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				l.onNaviPagePrompt(hasPoi, extra);
			}
		}
	}
	
	private void onCallPagePrompt() {
		PromptListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				l.onCallPagePrompt();
			}
		}
	}
	
	private void onSetPagePrompt() {
		PromptListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				l.onSetPagePrompt();
			}
		}
	}
	
	private void onTrafficPagePrompt() {
		PromptListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				l.onTrafficPagePrompt();
			}
		}
	}
	private void onTrafficDlgPagePrompt(JSONObject extra) {
		PromptListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (PromptListener) listener;
				l.onTrafficDlgPagePrompt(extra);
			}
		}
	}
	
	public interface PromptListener extends BaseListener {
		void onMainPagePrompt();
		void onMusicPagePrompt(boolean hasMusic);
		void onNaviPagePrompt(boolean hasPoi, JSONObject extra);
		void onCallPagePrompt();
		void onSetPagePrompt();
		void onTrafficPagePrompt();
		void onTrafficDlgPagePrompt(JSONObject extra); 
	}

	@Override
	public void destroy() {
		// Unlike MainManager, nothing else is unregistered and the singleton field stays set.
		mListeners.clear();
		
		super.destroy();
	}
}
