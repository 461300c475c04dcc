/*
 * Shares one wakeup engine adapter per resource name among several callers by reference counting.
 * getWakeupEngineRef creates the adapter through WakeupEngineFactory on the first request and
 * calls addRef on every successful request. releaseWakeupEngineRef calls removeRef, then releases
 * and unmaps the adapter once isNoRef reports true, while clearAllRef releases every adapter
 * whatever its count. Each get is meant to be paired with one release for the same res.
 */
package com.quavador.aiserver.wakeup;

import android.content.Context;

import com.quavador.common.util.AILog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WakeupEnginePool {

    public static final String TAG = "WakeupEnginePool";
    private HashMap<String, WakeupEngineAdapter> mPool;
    private Context mContext;
    public WakeupEnginePool(Context context){
        this.mPool = new HashMap<>();
        mContext = context;
    }

    /**
     * The listener is used only when the adapter is first created, so later callers asking for the
     * same res share an engine wired to the first caller's listener. A res the factory can't build
     * yields null and nothing is pooled.
     */
    public WakeupEngineAdapter getWakeupEngineRef(String res, AIWakeupService.ClientListener listener){
        WakeupEngineAdapter wakeupEngine = mPool.get(res);
        if(wakeupEngine == null){
            wakeupEngine = WakeupEngineFactory.creator(mContext,listener,res);
            if(wakeupEngine == null){
                AILog.w(TAG,"No WakeupEngine can be created for res["+res+"].");
                return null;
            }
            AILog.d(TAG,"create WakeupEngine["+res+"].");
            mPool.put(res, wakeupEngine);
        }else{
            AILog.d(TAG,"There has a exist WakeupEngine["+res+"].No need to create one.");
        }
        wakeupEngine.addRef();
        return wakeupEngine;
    }

    /**
     * For a res that has no pooled adapter, only a warning is logged. After two gets for the same
     * res, the adapter stays pooled until the release after which isNoRef reports true.
     */
    public void releaseWakeupEngineRef(String res){
        WakeupEngineAdapter wakeupEngine = mPool.get(res);
        if(wakeupEngine!=null){
            wakeupEngine.removeRef();
            if(wakeupEngine.isNoRef()){
                AILog.d(TAG,"There is no more reference to the WakeupEngine["+res+"], release it.");
                wakeupEngine.release();
                mPool.remove(res);
            }
        }else{
            AILog.w(TAG,"The wakeup engine with res["+res+"] has not");
        }
    }

    /**
     * Releases each adapter without looking at its references, then empties the map after the loop
     * instead of removing entries through the iterator; callers still holding adapters from
     * getWakeupEngineRef are left with released ones.
     */
    public void clearAllRef(){
        Set < Map.Entry < String, WakeupEngineAdapter >> entrySet = mPool.entrySet();
        Iterator < Map.Entry < String, WakeupEngineAdapter >> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry < String, WakeupEngineAdapter > next = iterator.next();
            String res = next.getKey();
            WakeupEngineAdapter engine = next.getValue();
            if (engine != null) {
                AILog.d(TAG,"There is no more reference to the WakeupEngine["+res+"], release it.");
                engine.release();
            }
        }

        mPool.clear();
    }

}
