/*
 * Refreshes phone contacts, local music and WeChat contacts when the service is started with one
 * of four action strings, and decides whether speech grammar resources need rebuilding.
 * onHandleIntent hands each request to a shared thread pool. Each update compares String.hashCode
 * of the freshly built names with a stored hash, and also checks that bundled asset files match
 * the installed copies. When anything differs, it stores the new hash and posts a ModeEvent on
 * EventBus. onCreate must run first because the tasks read appContext and asrResReady, which it
 * sets.
 */
package com.dorbevan.carrobot.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.quavador.common.Util;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.common.ThreadPoolManager;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.asr.VoiceGrammarProvider;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.event.ModeEvent;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.model.ContactsData;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.model.WeChatContactsData;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.SearchMusicUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UpdateResourceService extends IntentService {

    /**
     * Application context captured in onCreate; every pool task and helper call uses it instead of
     * the service instance.
     */
    private Context appContext;
    /**
     * Result of checkAsrXbnfRes, computed once per service creation; while it is false, music and
     * WeChat updates never take their early return.
     */
    private boolean asrResReady;

    public UpdateResourceService() {
        super("UpdateResourceService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        if (intent == null) {
            return;
        }
        AILog.d(TAG, "onHandleIntent(), action:" + intent.getAction(), LogLevel.RELEASE);

        // The refresh runs on a pool thread, so onHandleIntent returns at once; the intent is
        // final so the Runnable can read its action later.
        ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
            @Override
            public void run() {
                // The account is read for every request, but only the all-update branch passes it
                // on.
                String lastAccount = PrefHelper.getAccount(appContext);
                // Actions are compared with equals on the literal, so a null or unknown action
                // falls through every branch and does nothing.
                if ("com.quavador.action_res_all_update".equals(intent.getAction())) {
                    // 更新联系人和音乐
                    AILog.d(TAG, "lastAccount:" + lastAccount, LogLevel.RELEASE);
                    loadContactAndMusic(lastAccount);
                } else if ("com.quavador.action_res_contact_update".equals(intent.getAction())) {
                    // 只更新联系人时不做处理
                } else if ("com.quavador.action_res_music_update".equals(intent.getAction())) {
                    // 只更新音乐
                    updateMusic();
                } else if ("com.quavador.action_res_wechat_contact_update".equals(intent.getAction())) {
                    // 更新微信联系人
                    updateWechatContacts();
                }
            }
        });
    }

    private static final String TAG = "UpdateResourceService";

    @Override
    public void onCreate() {
        AILog.d(TAG, "onCreate");
        super.onCreate();
        appContext = getApplicationContext();
        // Runs before any request is handled, so the flag is ready when the first pool task reads
        // it.
        asrResReady = checkAsrXbnfRes(appContext);
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    // note，onStartCommand方法中执行的 是UI主线程中，不要写费时的操作
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns START_STICKY_COMPATIBILITY (0) and skips super, so nothing is queued to onHandleIntent.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        AILog.d(TAG, "onStartCommand(), action:" + intent.getAction(), LogLevel.RELEASE);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 加载联系人和音乐
     */
    private void loadContactAndMusic(String lastAccount) {
        // 1.更新联系人
        updateContacts(lastAccount);
        // 2.更新音乐
        updateMusic();
        AILog.d(TAG, "loadContactAndMusicAsync() finish");
    }

    /**
     * 更新联系人
     */
    private void updateContacts(String lastAccount) {
        // Contacts are re-read and formatted into one string, and that string is what gets hashed
        // and stored.
        LongSparseArray<ContactInfo> contacts = ContactsData.getInstance().refreshContacts(appContext, lastAccount);
        String formattedContacts = ContactsData.getInstance().formatContacts(contacts);
        // The early return needs both a matching contact hash and an unchanged res.zip; only then
        // is sync success reported, and otherwise the new hash is stored and ModeEvent(2) is
        // posted.
        if (isContactHashSame(appContext, formattedContacts) && checkDlgRes(appContext)) {
            AILog.d(TAG, "check contact hash code and xbnf is same.", LogLevel.RELEASE);
            SdsBrain.getInstance().sendContactSyncState(true, 0);
            return;
        }
        // The new hash is saved before the event is posted, so a later identical list will hit the
        // early return.
        ContactsData.getInstance().storeContactsHash(appContext, formattedContacts);
        //更新联系人,通知
        EventBus.getDefault().post(new ModeEvent(2));
        AILog.i(TAG, "update contacts res.", LogLevel.RELEASE);
    }

    private void updateMusic() {
        // The music list is refreshed first; the names come from VoiceGrammarProvider and the
        // compared hash is the one LocalMusicData has stored.
        LocalMusicData.getInstance().refreshMusics(appContext);
        String musicNames = VoiceGrammarProvider.getInstance().getMusicNames(appContext);
        int musicHash = LocalMusicData.getInstance().getMusicNamesHash(appContext);
        // Example: with no music, musicNames is empty, so its hash becomes -1, isHashSame returns
        // false and the update path runs.
        if (isHashSame(appContext, musicNames, musicHash) && asrResReady) {
            AILog.d(TAG, "check music hash code and xbnf is same.", LogLevel.RELEASE);
            return;
        }
        AILog.d(TAG, "local music list change,delete old reslut~");

        // On a change, saved search results are cleared and the "fm_local" index is reset to 0, so
        // an old position does not carry over to the new list.
        SearchMusicUtils.clearSaveList();

        FmPreferences.setIndex("fm_local", 0);

        // The hash is stored before ModeEvent(4) is posted, matching the order used for contacts.
        LocalMusicData.getInstance().saveMusicNamesHash(appContext, musicNames);
        EventBus.getDefault().post(new ModeEvent(4));
        AILog.i(TAG, "update musics res.", LogLevel.RELEASE);
    }

    private void updateWechatContacts() {
        String contactsNames = VoiceGrammarProvider.getInstance().getWcContacts(appContext);
        int contactsHash = WeChatContactsData.getInstance(appContext).getContactNamesHash();
        // Same rule as music: a skip needs equal non-empty-name hashes and asrResReady; otherwise
        // ModeEvent(16) follows.
        if (isHashSame(appContext, contactsNames, contactsHash) && asrResReady) {
            AILog.i(TAG, "wechat contact hash code and xbnf is same. not update res.", LogLevel.RELEASE);
            return;
        }
        WeChatContactsData.getInstance(appContext).saveContactNamesHash(contactsNames);
        //更新联系人,通知
        EventBus.getDefault().post(new ModeEvent(16));
        AILog.i(TAG, "wechat contact hashcode or xbnf is different, update wechat contact res.", LogLevel.RELEASE);
    }

    /**
     * 检查本地安装的语法文件是否和assets中的保持一致，不一致时重新拷贝
     *
     * @param context
     * @return true:相同，false:不同
     */
    public static boolean checkAsrXbnfRes(Context context) {
        // Compares the bundled asr.xbnf asset with the copy in the resource dir by MD5. It returns
        // true only when they already matched: after a re-copy it still returns false. An
        // IOException also yields false, and the asset stream is closed in finally either way.
        InputStream inputStream = null;
        try {
            AssetManager am = context.getAssets();
            inputStream = am.open("asr.xbnf");
            File targetFile = new File(Util.getResourceDir(context) + File.separator + "asr.xbnf");
            boolean ok = FileUtil.checkMD5(inputStream, targetFile);
            if (ok) {
                AILog.d(TAG, "check asr xbnf res is same.");
            } else {
                // The mismatched file is replaced from assets, but ok stays false for this call.
                Util.copyResource(context, "asr.xbnf");
                AILog.d(TAG, "asr xbnf is different. ", LogLevel.RELEASE);
            }
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when opening or checking threw an IOException.
        return false;
    }

    /**
     * Same MD5 comparison for res.zip, but a mismatch is only logged and nothing is copied; an
     * IOException returns false.
     */
    public static boolean checkDlgRes(Context context) {
        InputStream inputStream = null;
        try {
            AssetManager am = context.getAssets();
            inputStream = am.open("res.zip");
            File targetFile = new File(Util.getResourceDir(context) + File.separator + "res.zip");
            boolean ok = FileUtil.checkMD5(inputStream, targetFile);
            if (ok) {
                AILog.d(TAG, "check dlg res is same.");
            } else {
                AILog.d(TAG, "dlg res is different.", LogLevel.RELEASE);
            }
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Compares the stored contact version with names.hashCode(). -1 marks empty input and never
     * counts as a match. Example: names "" gives -1, so the result is false even if -1 is stored;
     * a non-empty string whose hashCode happens to be -1 is also treated as changed.
     */
    public static boolean isContactHashSame(Context context, String names) {
        int currentHash = ContactsData.getInstance().getContactVersion(context);
        int newHashCode = -1;
        if (!TextUtils.isEmpty(names)) {
            newHashCode = names.hashCode();
        }
        if (currentHash == newHashCode && newHashCode != -1) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isContactHashSame, but the caller supplies the old hash; it returns true only
     * for non-empty names whose hashCode equals oldHash.
     */
    public static boolean isHashSame(Context context, String names, int oldHash) {
        int newHashCode = -1;
        if (!TextUtils.isEmpty(names)) {
            newHashCode = names.hashCode();
        }
        if (oldHash == newHashCode && newHashCode != -1) {
            return true;
        }
        return false;
    }
}
