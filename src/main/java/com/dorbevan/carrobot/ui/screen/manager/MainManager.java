/*
 * Singleton that passes main-page UI actions from the dialog system to registered MainListener
 * objects, and sends push messages that carry an address or a location into SdsBrain as
 * MSG_PUSH_INFO messages. create() must run after getInstance() so that PushNotifyHandler receives
 * pushes and EventBus delivers ResponseEvent to onEvent. destroy() undoes both registrations,
 * clears the listeners and drops the singleton. A push travels from PushNotifyHandler through
 * sdsAddressPushMsg to SdsBrain. A successful ResponseEvent then asks the notifier for the next
 * push, so pushes are handled one after another.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.event.ResponseEvent;
import com.dorbevan.carrobot.notification.PushMessage;
import com.dorbevan.carrobot.notification.PushMessageNotifier;
import com.dorbevan.carrobot.notification.registry.MessageRegistry;
import com.dorbevan.carrobot.notification.registry.TypedMessage;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.sds.uiaction.UIAction;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class MainManager extends BaseManager {
	private static final String TAG = "MainManager";
	private static MainManager mMainManager;
	private MainManager() {
		AILog.d(TAG, "MainManager()");
	}

	public void create() {
		PushMessageNotifier.getInstance().setListener(new PushNotifyHandler());
		EventBus.getDefault().register(this);
	}
	/**
	 * Creates the instance lazily and is synchronized, so concurrent first calls share one
	 * instance. destroy() nulls the field, so the next call builds a new instance that needs
	 * create() again.
	 */
	public static synchronized MainManager getInstance() {
		if (mMainManager == null)
			mMainManager = new MainManager();
		return mMainManager;
	}

	@Override 
	public boolean onUIAction(UIAction uiAction) {
		super.onUIAction(uiAction);
		// False means the action was not handled here, and its cached copy is removed below. For
		// example, VIEW_ACTION_TIPS_MAINPAGE is handed to the jumper and returns false.
		boolean processed = true;
		switch (uiAction.getViewAction()) {
		case VIEW_ACTION_EXIT:
			// Listeners hear about the exit first; whether it counts as processed then depends on
			// goToMainPageWhenExit.
			onExitAction(uiAction);
			processed = BaseManager.goToMainPageWhenExit(uiAction);
			break;
		case VIEW_ACTION_TIPS_MAINPAGE:
			getJumper().onPromptAction(uiAction);
			processed = false;
			break;	
		case VIEW_ACTION_TIPS_UPGRADE:
			OnVersionUpgrade(uiAction);
			break;
		case VIEW_ACTION_INI: //返回MainPage
			OnBackHome(uiAction);
			break;
		case VIEW_ACTION_COUNTDOWN:
			OnStartCountDown(uiAction);
			break;
		default:
			break;
		}
		
		if (!processed) {
			super.removeCachedUIAction(uiAction);
		}
		
		return processed;
	}
	
	private void onExitAction(UIAction uiAction) {
		MainListener l;
		// Every registered listener must implement MainListener, because each one is cast before
		// the call; null entries are skipped.
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (MainListener) listener;
				l.onExitAction(uiAction);
			}
		}
	}
	
	private void OnVersionUpgrade(UIAction uiAction) {
		MainListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (MainListener) listener;
				l.onVersionUpgrade(uiAction);
			}
		}
	}
	
	private void OnBackHome(UIAction uiAction) {
		MainListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (MainListener) listener;
				l.onBackHome(uiAction);
			}
		}
	}
	
	private void OnStartCountDown(UIAction uiAction) {
		MainListener l;
		for (BaseListener listener : mListeners) {
			if (listener != null) {
				l = (MainListener) listener;
				l.onStartCountDown(uiAction);
			}
		}
	}
	
	public interface MainListener extends BaseListener {
		void onExitAction(UIAction uiAction);
		void onVersionUpgrade(UIAction uiAction);
		void onBackHome(UIAction uiAction);
		void onStartCountDown(UIAction uiAction);
	}
	
	/**
	 * Builds {"type":"navi","data":{...}} with the name, an empty address, an optional src and
	 * only in-range coordinates, then dispatches it. For example, a WC_ADDRESS push passes
	 * Integer.MAX_VALUE for both coordinates, which fails |lat| <= 90 and |lon| <= 180, so data
	 * carries no coordinates.
	 */
	public void sdsAddressPushMsg(String address, String source, double lat, double lon) {
		SdsMessage msg = new SdsMessage();
		msg.setMsgId(SdsMsgId.MSG_PUSH_INFO);
		
		JSONObject object = new JSONObject();
		JSONObject dataObj = new JSONObject();
		try {
			object.put("type", "navi");
			if (Math.abs(lat) <= 90) {
				dataObj.put("latitude", lat);	
			}
			if (Math.abs(lon) <= 180) {
				dataObj.put("longitude", lon);
			}
			dataObj.put("name", address);
			dataObj.put("address", "");
			if (!TextUtils.isEmpty(source))
				dataObj.put("src", source);
			object.put("data", dataObj);
			
		} catch (JSONException e) {
			// On a JSONException, the object built so far is still set and dispatched.
			e.printStackTrace();
		}
		
		
		msg.setData(object);
		
		SdsBrain.getInstance().dispatchMessage(msg);
	}
	
	@Override
	public void destroy() {
		AILog.d(TAG, "destroy()");
		
		// Teardown mirrors create(): the listeners are cleared, EventBus is unregistered and the
		// notifier is stopped, then the singleton is dropped before the base cleanup.
		mListeners.clear();
		EventBus.getDefault().unregister(this);
		PushMessageNotifier.getInstance().stop();
		mMainManager = null;
		super.destroy();
	}
	
	private class PushNotifyHandler implements PushMessageNotifier.PushMessageListener {
		
		@Override
		public void onMessage(PushMessage pushMsg) {
			AILog.d(TAG, "notify(), msg:" + pushMsg);
			// Only WC_ADDRESS and WC_LOCATION pushes are forwarded; other types are only logged.
			PushMessage.MsgType type = pushMsg.getType();
			if (type == PushMessage.MsgType.WC_ADDRESS) {				
				sdsAddressPushMsg(pushMsg.getMessage(), pushMsg.getExtra(),
						Integer.MAX_VALUE, Integer.MAX_VALUE);
			} else if (type == PushMessage.MsgType.WC_LOCATION) {
				sdsAddressPushMsg(pushMsg.getMessage(), pushMsg.getExtra(), 
						pushMsg.getLatitude(), pushMsg.getLongitude());
			}
		}
	}
	

	/**
	 * EventBus calls this for each ResponseEvent once create() has registered this manager.
	 */
	public void onEvent(ResponseEvent event) {
		AILog.d(TAG, "PushMsgConfirmEvent, processed:" + event.isSuccess());
		if (event.isSuccess())
        {
            PushMessageNotifier.getInstance().pollNextMsg();
        }
        else
        {
        	// Of the failures, only an upgrade download registers a VER_UPGRADE message, which the
        	// home screen offers again when it resumes.
        	if ("MSG_UPGRADE_DOWNLOAD".equals(event.getType()))
            {
        		TypedMessage msg = new TypedMessage(PushMessage.MsgType.VER_UPGRADE, "");
                MessageRegistry.getInstance().register(msg);
            }
        }
	}
	
	
}
