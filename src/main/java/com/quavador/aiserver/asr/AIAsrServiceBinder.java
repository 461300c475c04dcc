/*
 * Serves the remote speech-service interface by turning each client call into a message for
 * AIAsrService's handler thread, so the calls return at once instead of waiting for the work.
 * Every method first drops the request while a shutdown is requested or after the service
 * reference is cleared, with register returning 0 in those cases. queryIsResReady alone answers on
 * the calling binder thread, by a file check through the service.
 */
package com.quavador.aiserver.asr;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quavador.aiserver.IResQueryListener;
import com.quavador.aiserver.ServerApplication;
import com.quavador.common.util.AILog;
import com.quavador.common.util.SystemPropertiesProxy;

public class AIAsrServiceBinder extends IAIAsrService.Stub {

	public static final String TAG = "AIAsrServiceBinder";

	/**
	 * Volatile, so a clearReference call is seen by binder threads that read the reference
	 * afterwards.
	 */
	private volatile AIAsrService mInternalService;

	public AIAsrServiceBinder(AIAsrService service) {
		this.mInternalService = service;
	}

	/**
	 * Clear referenced Service object.
	 */
	public void clearReference() {
		// clear reference
		mInternalService = null;
	}

	@Override
	public long register(String res, IAIAsrServiceListener listener) {
		if(checkShutDown())
			return 0;
		// Reads the field once into a local so the null check and the use see the same reference.
		AIAsrService service = mInternalService;
		if(service == null)
			return 0;
		// The token is the current time plus the res and listener hash codes, e.g. 1000 + 5 + 7 =
		// 1012; res and listener must be non-null or hashCode throws NullPointerException.
		long token = System.currentTimeMillis() + res.hashCode();
		token += listener.hashCode();
		AILog.d(TAG, "create a AsrService acccess token:" + token);
		service.sendMsgToMsgQueue(AIAsrService.MSG_CLIENT_BIND,
				service.new ClientRegistration(token, res, listener));
		return token;
	}

	@Override
	public void startListening(long token, Bundle params) {
		if(checkShutDown())
			return;
		AIAsrService service = mInternalService;
		if(service == null)
			return;
		if(params == null)
			params = new Bundle();
		// The token rides inside the bundle because the message carries only one object.
		params.putLong(AIAsrService.KEY_TOKEN, token);
		AILog.d(TAG, "startListening(),  param:" + params.toString());
		// sync with worker thread
		service.sendMsgToMsgQueue(AIAsrService.MSG_START_LISTENING,
				params);
	}

	@Override
	public void stopListening(long token) {
		if(checkShutDown())
			return;
		AIAsrService service = mInternalService;
		if(service == null)
			return;
		AILog.d(TAG, "stopListening()");
		// sync with worker thread
		service.sendMsgToMsgQueue(AIAsrService.MSG_STOP_LISTENING,
				token);
	}

	@Override
	public void cancel(long token) {
		if(checkShutDown())
			return;
		AIAsrService service = mInternalService;
		if(service == null)
			return;
		AILog.d(TAG, "cancel()");
		// sync with worker thread
		service.sendMsgToMsgQueue(AIAsrService.MSG_CANCEL, token);
	}

	@Override
	public void updateGram(long token, String res, String xbnf) {
		if(checkShutDown())
			return;
		AIAsrService service = mInternalService;
		if(service == null)
			return;
		Bundle param = new Bundle();
		param.putString(AIAsrService.KEY_RES, res); // 资源名称
		param.putString("xbnf", xbnf);
		param.putLong(AIAsrService.KEY_TOKEN, token);
		service.sendMsgToMsgQueue(AIAsrService.MSG_UPDATE_GRAM, param);
	}

	@Override
	public void unregister(long token) {
		if(checkShutDown())
			return;
		AIAsrService service = mInternalService;
		if(service == null)
			return;
		service.sendMsgToMsgQueue(AIAsrService.MSG_CLIENT_UNBIND,
				token);
	}

	@Override
	public void queryIsResReady(String res, IResQueryListener listener)
			throws RemoteException {
		if(checkShutDown())
			return;
		AIAsrService service = mInternalService;
		if(service == null)
			return;
		// Runs synchronously and reports back through the listener instead of a message.
		listener.onQueryResult(res, service.isResReady(res));
	}
	
	private boolean checkShutDown(){
		// Any non-empty value of this system property counts as a shutdown request.
		String value = SystemPropertiesProxy.get(ServerApplication.getContext(), "sys.shutdown.requested", "");
		if(!TextUtils.isEmpty(value)){
			AILog.w(TAG, "Carrobot is shuting down..., AIServer skip this request.");
			return true;
		}
		return false;
	}
	

}
