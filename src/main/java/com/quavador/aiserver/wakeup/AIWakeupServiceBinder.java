/*
 * Implements the remote wake-up API by turning each call into a message for AIWakeupService's
 * handler, so no engine work runs on a binder thread. Each active call first skips its work when a
 * system shutdown is requested or when onDestroy has cleared the service reference. In either case
 * register returns 0, which is why real tokens are drawn again until they are nonzero. The
 * deprecated queryIsResReady and updateGram only log.
 */
package com.quavador.aiserver.wakeup;

import android.os.Bundle;
import android.text.TextUtils;

import com.quavador.aiserver.IResQueryListener;
import com.quavador.aiserver.ServerApplication;
import com.quavador.common.util.AILog;
import com.quavador.common.util.SystemPropertiesProxy;

import java.security.SecureRandom;

public class AIWakeupServiceBinder extends IAIWakeupService.Stub {

    private static final String TAG = "AIWakeupServiceBinder";
    private static final SecureRandom sTokenRandom = new SecureRandom();
    /**
     * Volatile because onDestroy clears it while binder threads read it. Each method copies it
     * into a local once, so the null check and the later use see the same object.
     */
    private volatile AIWakeupService mInternalService;

    public AIWakeupServiceBinder(AIWakeupService aiWakeupService) {
        mInternalService = aiWakeupService;
    }

    public void clearReference() {
        mInternalService = null;
    }

    @Override
    public long register(String res, IAIWakeupServiceListener listener) {

        if (checkShutDown()) {
            return 0;
        }

        AIWakeupService service = mInternalService;
        if (service == null) {
            return 0;
        }
        long token;
        // SecureRandom makes tokens hard to guess across clients, and a drawn 0 is redrawn because
        // 0 means failure. The token is returned before the bind message runs; if no engine exists
        // for res, the token never enters the map and later calls with it do nothing.
        do {
            token = sTokenRandom.nextLong();
        } while (token == 0);
        AILog.d(TAG, "create a AIWakeupService acccess token:" + token);
        service.sendMsgToMsgQueue(AIWakeupService.MSG_CLIENT_BIND,
                service.new ClientInfo(token, res, listener));
        return token;
    }

    @Override
    public void startWakeup(long token, Bundle param) {
        if (checkShutDown()) {
            return;
        }

        AIWakeupService service = mInternalService;
        if (service == null) {
            return;
        }
        // The token travels inside the caller's Bundle, or a new one when none is given, and
        // overwrites any KEY_TOKEN value the caller set.
        if (param == null) param = new Bundle();
        param.putLong(AIWakeupService.KEY_TOKEN, token);
        AILog.d(TAG, "startWakeup(), param:" + param.toString());
        service.sendMsgToMsgQueue(AIWakeupService.MSG_START_WAEKUP,
                param);
    }

    @Override
    public void stopWakeup(long token) {
        if (checkShutDown()) {
            return;
        }

        AIWakeupService service = mInternalService;
        if (service == null) {
            return;
        }
        AILog.d(TAG, "stopWakeup()");
        // The long is boxed to a Long, which handleMessage casts back for MSG_STOP_WAKEUP;
        // unregister relies on the same boxing.
        service.sendMsgToMsgQueue(AIWakeupService.MSG_STOP_WAKEUP,
                token);
    }

    @Override
    @Deprecated
    public void queryIsResReady(String res, IResQueryListener listener) {
        AILog.w(TAG, "queryIsResReady() has been Deprecated!");
    }

    @Override
    @Deprecated
    public void updateGram(long token, String grammar, String weight) {
        AILog.w(TAG, "updateGram() has been Deprecated!");
    }

    @Override
    public void unregister(long token) {
        if (checkShutDown()) {
            return;
        }
        AIWakeupService service = mInternalService;
        if (service == null) {
            return;
        }
        service.sendMsgToMsgQueue(AIWakeupService.MSG_CLIENT_UNBIND,
                token);
    }

    /**
     * 如果正在关机，跳过所有的请求
     * 
     * @return 是否正在关机
     */
    private boolean checkShutDown() {
        boolean isShuttingDown = false;
        // The property is read on every call, so requests are refused as soon as it is set; any
        // non-empty value counts as shutting down.
        String prop = SystemPropertiesProxy.get(ServerApplication.getContext(),
                "sys.shutdown.requested", "");
        if (!TextUtils.isEmpty(prop)) {
            isShuttingDown = true;
            AILog.w(TAG,
                    "Carrobot is shuting down..., AIServer skip this request.");
        }
        return isShuttingDown;
    }

}
