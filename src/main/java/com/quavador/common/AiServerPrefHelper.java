/*
 * Stores a single acoustic echo cancellation switch in the app-private "AiServer_sp" preferences
 * file, with static read and write helpers.
 */
package com.quavador.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AiServerPrefHelper {

      public static final String KEY_SP_AI_SERVER = "AiServer_sp";

      private static SharedPreferences getAiServerSharedPreferences(Context context){
            return context.getSharedPreferences(KEY_SP_AI_SERVER, Context.MODE_PRIVATE);
      }

      public static final String KEY_AEC = "key_aec";

      /**
       * 设置开启AEC
       * @param context
       * @param state
       */
      public static void setAecState(Context context, boolean state){
            // commit() writes synchronously. Its boolean result is not checked.
            getAiServerSharedPreferences(context).edit().putBoolean(KEY_AEC, state).commit();
      }


      /**
       * 获取开启AEC状态
       * @param context
       */
      public static boolean getAecState(Context context){
            // This returns false until a value has been stored.
            return getAiServerSharedPreferences(context).getBoolean(KEY_AEC, false);
      }


}
