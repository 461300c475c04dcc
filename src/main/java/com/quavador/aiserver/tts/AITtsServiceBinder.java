/*
 * Server side of the IAITtsService binder interface. Each client call is first checked against a
 * pending system shutdown and a destroyed service, then packed into a message for AITtsService's
 * handler queue; the call returns without waiting for it to run. register makes the token that
 * every later call carries and queues the bind request before returning it, so calls that use that
 * token are queued after the engine's creation.
 */
package com.quavador.aiserver.tts;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quavador.aiserver.ServerApplication;
import com.quavador.common.util.AILog;
import com.quavador.common.util.SystemPropertiesProxy;

public class AITtsServiceBinder extends IAITtsService.Stub {

    public static final String TAG = "AITtsServiceBinder";
    /**
     * Volatile, so the null written by clearReference on the service's thread is seen by binder
     * threads.
     */
    private volatile AITtsService mInternalService;

    public AITtsServiceBinder(AITtsService ttsService){
        mInternalService = ttsService;
    }

    /**
     *  Drops the reference to the service when it is destroyed.
     */
    public void clearReference(){
        mInternalService = null;
    }

    @Override
	public long register(int resType, IAITtsServiceListener listener)
			throws RemoteException {
        if(checkShutDown()){
            // While shutting down, register returns 0 and queues no bind.
            return 0;
        }
        // Read into a local once, so a clearReference between the null check and the send cannot
        // cause a NullPointerException.
        AITtsService service = mInternalService;
        if(service == null){
            return 0;
        }
        // The token is the current time plus the resource index plus the listener's hash code,
        // e.g. 1700000000000 + 1 + 12345 = 1700000012346; the hash code can be negative.
        long token = (System.currentTimeMillis() + resType) + listener.hashCode();
        AILog.d(TAG,"create a TtsService acccess token:" + token);
        service.sendMsgToMsgQueue(AITtsService.MSG_CLIENT_BIND, service.new ClientBindRequest(token,resType,listener));
        return token;
	}

    @Override
    public void speak(long token, Bundle params) throws RemoteException {
        if(checkShutDown()){
            return ;
        }
        AITtsService service = mInternalService;
        if(service == null){
            return ;
        }
        // A null bundle is replaced by an empty one so the token can still be attached; the
        // service then uses its defaults and fallback text.
        if(params == null){
            params = new Bundle();
        }
        // Written last, so it replaces any token value the client put in the bundle.
        params.putLong(AITtsService.KEY_TOKEN, token);
        AILog.d(TAG,"sepak(),  param:" + params.toString());
        service.sendMsgToMsgQueue(AITtsService.MSG_SPEAK, params);
    }

    @Override
    public void setupVolume(long token,float volume, float pan) throws RemoteException {
        if(checkShutDown()){
            return ;
        }
        AITtsService service = mInternalService;
        if(service == null){
            return ;
        }
        Bundle b = new Bundle();
        b.putLong(AITtsService.KEY_TOKEN, token);
        b.putFloat(AITtsService.KEY_VOLUME, volume);
        b.putFloat(AITtsService.KEY_PAN, pan);
        AILog.d(TAG,"setVol(),  param:" + b.toString());
        service.sendMsgToMsgQueue(AITtsService.MSG_SETUP_VOLUME, b);
    }

    @Override
    public void shutUp(long token) throws RemoteException {
        if(checkShutDown()){
            return ;
        }
        AITtsService service = mInternalService;
        if(service == null){
            return ;
        }
        AILog.d(TAG, "shutup()");
        // The long is boxed to a Long, the type the handler casts MSG_SHUTUP's object to.
        service.sendMsgToMsgQueue(AITtsService.MSG_SHUTUP, token);
    }

    @Override
    public void unregister(long token) throws RemoteException {
        if(checkShutDown()){
            return ;
        }
        AITtsService service = mInternalService;
        if(service == null){
            return ;
        }
        service.sendMsgToMsgQueue(AITtsService.MSG_CLIENT_UNBIND, token);
    }

    @Override
    public void resume(long token) throws RemoteException {
        if(checkShutDown()){
            return ;
        }
        AITtsService service = mInternalService;
        if(service == null){
            return ;
        }
        AILog.d(TAG, "resume()");
        service.sendMsgToMsgQueue(AITtsService.MSG_RESUME, token);
    }

    @Override
    public void pause(long token) throws RemoteException {
        if(checkShutDown()){
            return ;
        }
        AITtsService service = mInternalService;
        if(service == null){
            return ;
        }
        AILog.d(TAG, "pause()");
        service.sendMsgToMsgQueue(AITtsService.MSG_PAUSE, token);
    }

    private static final String VALUE_INTENT_SHUT_DOWN ="sys.shutdown.requested";
    /**
     * Any non-empty value of the sys.shutdown.requested system property counts as a shutdown; it
     * is read anew on every call.
     */
    private boolean checkShutDown(){
        String SYS_SHUT_DOWN_REQUESTED = SystemPropertiesProxy.get(ServerApplication.getContext(),
                VALUE_INTENT_SHUT_DOWN, "");
        if (!TextUtils.isEmpty(SYS_SHUT_DOWN_REQUESTED)) {
            AILog.w(TAG,"Carrobot is shuting down..., AIServer skip this request.");
            return true;
        }
        return false;
    }
}
