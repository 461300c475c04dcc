/*
 * Singleton that in init stores the context and sets up AreaCodeManager. In destroy it releases
 * AreaCodeManager and destroys the AMapNavi instance for that stored context.
 */
package com.dorbevan.ailbs;

import android.content.Context;

import com.amap.api.navi.AMapNavi;
import com.dorbevan.ailbs.city.AreaCodeManager;

public class LbsManager {
    private static volatile LbsManager instance;
    private Context context;

    public static LbsManager getInstance() {
        if(instance == null) {
            synchronized (LbsManager.class) {
                if(instance == null) {
                    instance = new LbsManager();
                }
            }
        }

        return instance;
    }

    public void init(Context context) {
        this.context = context;
        AreaCodeManager.init(context);
    }

    public Context getContext() {
        return context;
    }

    public void destroy() {
        AreaCodeManager.release();
        // Uses the context saved by init, so init must come before destroy.
        AMapNavi.getInstance(context).destroy();
    }
}
