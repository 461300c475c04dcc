/*
 * Synthesizes text to speech with a local SpeechSynthesizer and can keep the produced audio in an
 * on-disk cache, so repeated text is played back from file through an AIMediaPlayer. Resource and
 * cache settings must be made before init. init resolves the model and dictionary paths and builds
 * the AIEngineConfig and synthesizer. When caching is on, it also creates the player and restores
 * the LRU map of cache keys to file paths from SharedPreferences. speak either plays a cached file
 * or records a new cache path and has the synthesizer write there; mCurrentInUseCache tracks which
 * of the two is active. One adapter receives both synthesizer and player callbacks and forwards
 * them with the latest utterance id.
 */
package com.quavador.export.engines;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.audio.AIPlayerListener;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.MessageEncrypt;
import com.quavador.common.Util;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.localservice.LocalTTSConfig;
import com.quavador.param.LocalTTSParams;
import com.quavador.tts.AIMediaPlayer;
import com.quavador.tts.DividedRefTextBean;
import com.quavador.tts.IAIPlayer;
import com.quavador.tts.SpeechSynthesizer;
import com.quavador.tts.SynthesizedBlockQueue;
import com.quavador.tts.SynthesizedFileBlock;
import com.quavador.tts.SynthesizerListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;

/**
 * 本地语音合成引擎
 */
@TargetApi(8)
public class AILocalTTSEngine {
    static final String TAG = AILocalTTSEngine.class.getName();
    LocalTTSParams mParams;
    LocalTTSConfig mLocalConfig;
    SpeechSynthesizer mSpeechSynthesizer;
    AIEngineConfig mConfig;
    AITTSListener mListener;
    IAIPlayer mAIPlayer;
    /**
     * Queue the player reads; speak refills it with the cached file block followed by a block with
     * null text and null file.
     */
    SynthesizedBlockQueue mDataQueue;
    /**
     * Maps a cache key (text, model name, speech rate and margins) to an audio file path; it stays
     * null unless caching is active after init.
     */
    LRUMap<String, String> mLruMap;
    /**
     * Id of the most recent speak call; every forwarded callback reports this value rather than an
     * id from the source.
     */
    String mUtteranceId;
    /**
     * Resource names to copy from assets, filled by the path helpers during init; it must exist
     * before they run and be read after them.
     */
    List<String> assetsResList;
    /**
     * md5 per resource name given to setResource or setDictDbName; init passes it to the config
     * and destory clears it.
     */
    Map<String, String> mResMd5Map = new HashMap<String, String>();
    String mModelName;
    String mDictDbName;

    SharedPreferences mSPreferences;
    /**
     * Maximum number of cached entries, clamped by setUseCahce to what free external storage
     * allows.
     */
    int mCacheSize;

    boolean mUseCache = false;
    /**
     * True while the current speak is playing a cached file instead of synthesizing; it routes
     * stop, pause, resume, setupVolume and the error retry.
     */
    boolean mCurrentInUseCache = false;
    String debugSecret;

    private AILocalTTSEngine() {
        mConfig = new AIEngineConfig(null, false);
        mConfig.setTag("AILocalTTSEngine");
        mLocalConfig = new LocalTTSConfig();
        mParams = new LocalTTSParams();

    }

    @Deprecated
    public static AILocalTTSEngine getInstance() {
        return new AILocalTTSEngine();
    }

    public static AILocalTTSEngine createInstance() {
        return new AILocalTTSEngine();
    }

    /**
     * Must follow setResource or setModelPath, the dictionary setters, setUseCahce and setDBable,
     * since each is read here once.
     */
    public void init(Context context, AITTSListener listener, String key, String secret) {
        // Created first because getModelPath and getDictDbPath append bare asset names to it.
        assetsResList = new ArrayList<String>();
        mListener = listener;
        TtsListenerAdapter ttsListener = new TtsListenerAdapter();
        mConfig.setContext(context);
        mConfig.setAppKey(key);
        mConfig.setSecretKey(secret);
        mConfig.setDBable(debugSecret);
        // A null model name makes getModelPath throw NullPointerException, as new File(null) does.
        String resBinPath = getModelPath(context);
        mLocalConfig.setResBinPath(resBinPath);
        String dictDbPath = getDictDbPath(context);
        mLocalConfig.setDictPath(dictDbPath);
        // Called after both path helpers so the array includes every bare name they registered.
        mConfig.setAssetsResNames(getAssetsResNames());
        mConfig.setAssetsResMd5sum(mResMd5Map);
        mConfig.setLocalConfig(mLocalConfig);
        mSpeechSynthesizer = new SpeechSynthesizer(ttsListener, mConfig);
        mSPreferences = context.getSharedPreferences("lruCache", Context.MODE_PRIVATE);

        // error（size <= 0）
        if (mCacheSize <= 0) mUseCache = false;

        if (mUseCache) {
            mAIPlayer = new AIMediaPlayer();
            mDataQueue = new SynthesizedBlockQueue();
            //初始化AIMediaPlayer
            mAIPlayer.init(context, AudioManager.STREAM_SYSTEM, AISampleRate.SAMPLE_RATE_16K.getValue());
            mAIPlayer.setDataQueue(mDataQueue);
            mAIPlayer.setPlayerListener(ttsListener);
            // Loads or recreates mLruMap; while the map is null the cache branch in speak is
            // skipped.
            readLruMapFromSharedPerference();
        }
    }


    /**
     * A name with a parent directory is treated as a file path and is used only if it exists;
     * otherwise null is returned after logging. A bare name such as model.bin is registered as an
     * asset and resolved to the resource directory plus that name.
     */
    private String getModelPath(Context context) {
        String resBinPath = null;
        String modelDir = new File(mModelName).getParent();
        if (modelDir != null) {
            if (new File(mModelName).exists()) {
                resBinPath = mModelName;
            } else {
                Log.e(TAG, "Model file :" + this.mModelName + " not found !!");
            }

        } else {
            assetsResList.add(mModelName);
            resBinPath = Util.getResourceDir(context) + File.separator + mModelName;

        }
        return resBinPath;
    }

    /**
     * Same resolution as getModelPath, except that a null dictionary name is allowed and yields a
     * null path without registering anything.
     */
    private String getDictDbPath(Context context) {
        String dictDbPath = null;
        if (mDictDbName != null) {
            String dictDir = new File(mDictDbName).getParent();
            if (dictDir != null) {
                if (new File(mDictDbName).exists()) {
                    dictDbPath = mDictDbName;
                } else {
                    Log.e(TAG, "dict db :" + this.mDictDbName + " not found !!");
                }
            } else {
                assetsResList.add(mDictDbName);
                dictDbPath = Util.getResourceDir(context) + File.separator + mDictDbName;
            }
        }
        return dictDbPath;
    }

    /**
     * 合成文本转语音
     *
     * @param refText
     * @param utteranceId
     */
    public void speak(String refText, String utteranceId) {
        // Synchronized with requestSpeechSynthesize, which rebuilds the same key from mParams and
        // may rewrite the same map entry.
        synchronized (this) {
            mParams.setRefText(refText);
            mUtteranceId = utteranceId;
            Log.i(TAG, "speak refText : " + refText + ",utteranceId:" + mUtteranceId);
            // The key concatenates text, model name, speech rate and both margins; for example
            // hello with m.bin, rate 1.0 and margins 0 and 0 gives hellom.bin1.0_0_0. Volume,
            // language and sample rate are not part of the key, so changing only them still hits
            // an existing entry.
            String key = refText + mModelName + mParams.getSpeechRate() + "_" + mParams.getLeftMargin() + "_" + mParams.getRightMargin();

            if (mUseCache && mLruMap != null && mAIPlayer != null) {
                String filePath;
                if (mLruMap.containsKey(key)) {
                    filePath = mLruMap.get(key);
                    File file = new File(filePath);

                    // A listed file that fails the length check falls through to synthesis, which
                    // maps the same key to a freshly computed path.
                    if (isValidWavFile(file)) {
                        mAIPlayer.setStreamType(mParams.getStreamType());
                        // Clears leftover blocks so only this file is played.
                        mDataQueue.clear();

                        DividedRefTextBean refTextBean = new DividedRefTextBean(refText, 0, refText.length() - 1, refText);
                        mDataQueue.addBlock(new SynthesizedFileBlock(refTextBean, file));
                        mDataQueue.addBlock(new SynthesizedFileBlock(null, null));
                        mAIPlayer.notifyDataIsReady(true);
                        mAIPlayer.play();
                        mCurrentInUseCache = true;
                        Log.d(TAG, "use cache file: " + file.getAbsolutePath());
                        // Returning here skips the synthesizer, so mCurrentInUseCache stays true
                        // until the next synthesis.
                        return;
                    }
                }
                // Eviction happens only for a new key when the map is at capacity. firstKey is the
                // least recently used entry in LRUMap, and that entry's audio file is deleted
                // along with it.
                if (!mLruMap.containsKey(key) && mLruMap.isFull()) {
                    Log.w(TAG, "cache is full , cache size is :" + mLruMap.size() + ", cache max size is :" + mLruMap.maxSize());
                    String keyRemove = mLruMap.firstKey();
                    filePath = mLruMap.remove(keyRemove);
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                        Log.i(TAG, "delete cache file: " + file.getAbsolutePath());
                    }
                }
                // The value returned for the key becomes the file name inside the ttsCache folder
                // of the external cache directory.
                String saveFileAbsolutePath = MessageEncrypt.Encrypt(key, "");//path
                String storagePath = mConfig.getContext().getExternalCacheDir() + File.separator + "ttsCache";
                saveFileAbsolutePath = storagePath + File.separator + saveFileAbsolutePath;
                // Putting the path into mParams makes the following synthesis write its audio to
                // this cache location.
                setSavePath(saveFileAbsolutePath);

                filePath = saveFileAbsolutePath;

                //放入数据
                mLruMap.put(key, filePath);
            }

            // Reached on every cache miss, and whenever caching is off or was not set up by init.
            if (mSpeechSynthesizer != null) {
                mSpeechSynthesizer.speak(mParams);
                mCurrentInUseCache = false;
            }
        }
    }

    /**
     * Accepts only files longer than 44 bytes; a missing or null file is rejected too.
     */
    private boolean isValidWavFile(File file) {

        return file != null && file.length() > 44;
    }

    /**
     * 停止合成
     */
    public void stop() {
        // The synthesizer is always stopped, but the player only when the current utterance came
        // from the cache; pause and resume follow the same rule.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
        }
        if (mCurrentInUseCache && mAIPlayer != null) mAIPlayer.stop();
    }

    public void resume() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.resume();
        }
        if (mCurrentInUseCache && mAIPlayer != null) mAIPlayer.resume();
    }

    public void pause() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.pause();
        }
        if (mCurrentInUseCache && mAIPlayer != null) mAIPlayer.pause();
    }

    /**
     * 释放资源
     */
    public void destory() {
        // Releases both components. Model and dictionary names are cleared below, so they must be
        // set again before another init.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.release();
        }
        if (mAIPlayer != null) mAIPlayer.release();

        // The map is persisted only here, so entries added since init are not saved if destory is
        // never called.
        if (mUseCache) writeLruMapToSharedPerference();

        if (assetsResList != null) {
            assetsResList.clear();
            assetsResList = null;
        }

        if (mResMd5Map != null) {
            mResMd5Map.clear();
        }

        if (mListener != null) {
            mListener = null;
        }
        mModelName = null;
        mDictDbName = null;
    }

    /**
     * 设置lua资源文件名
     *
     * @param name
     */
    public void setLuaResName(String name) {
        mConfig.setLuaResName(name);
    }

    /**
     * 从sp中读取数据
     */
    private void readLruMapFromSharedPerference() {
        Log.d(TAG, "read from sharedPerference");
        // Reads the Base64 text of the Java-serialized map that writeLruMapToSharedPerference
        // stored under lrc_map.
        String s = mSPreferences.getString("lrc_map", null);

        if (!TextUtils.isEmpty(s)) {
            byte[] byteKey = Base64.decode(s, Base64.DEFAULT);

            ByteArrayInputStream bais = new ByteArrayInputStream(byteKey);
            try {

                ObjectInputStream ois = new ObjectInputStream(bais);
                mLruMap = (LRUMap<String, String>) ois.readObject();

                if (mLruMap != null) {

                    // A stored map larger than the requested size falls through to wiping the
                    // cache folder and building a new map. An equal or smaller map is kept with
                    // its own stored capacity; for example, a stored map of 50 stays at 50 when 80
                    // is requested.
                    if (mLruMap.maxSize() > mCacheSize) {
                        //缓存容量变小，清空旧缓存文件后重新创建
                    } else {
                        return;
                    }
                }
            } catch (StreamCorruptedException e) {
                // Any decode or deserialization failure is only printed, and the stored map is
                // then treated as absent.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        //清空掉cache文件
        File cacheFolder = new File(mConfig.getContext().getExternalCacheDir() + File.separator + "ttsCache");
        // Reached when no usable map was restored; every file in ttsCache is deleted because the
        // new empty map references none of them.
        if (cacheFolder.exists() && cacheFolder.isDirectory()) {
            File[] childFile = cacheFolder.listFiles();
            for (File f : childFile) {
                f.delete();
            }
        }

        Log.w(TAG, "not found in sp, create new lrc cache");
        mLruMap = new LRUMap<String, String>(mCacheSize);
    }

    /**
     * 置入sp文件
     */
    private void writeLruMapToSharedPerference() {
        Log.d(TAG, "write lru map to sp");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {

            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mLruMap);
            byte[] mapByte = baos.toByteArray();
            String mapString = new String(Base64.encode(mapByte, Base64.DEFAULT));
            // commit writes synchronously, so the preference is stored before destory continues.
            mSPreferences.edit().putString("lrc_map", mapString).commit();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private String[] getAssetsResNames() {
        return assetsResList.toArray(new String[assetsResList.size()]);
    }

    /**
     * 指定模型的资源文件名
     *
     * @param modelName
     */
    public void setResource(String modelName) {
        mModelName = modelName;
    }

    public void setResource(String modelName, String md5sum) {
        Log.i(TAG, "setResource : " + modelName + "----" + md5sum);
        mModelName = modelName;
        mResMd5Map.put(modelName, md5sum);
    }

    /**
     * 指定模型的资源路径
     *
     * @param modelPath
     */
    public void setModelPath(String modelPath) {
        mModelName = modelPath;
    }

    public void setDictDbName(String dictDbName) {
        mDictDbName = dictDbName;
    }

    public void setDictDbName(String dictDbName, String md5sum) {
        Log.i(TAG, "setDictDbName : " + dictDbName + "----" + md5sum);
        mDictDbName = dictDbName;
        mResMd5Map.put(dictDbName, md5sum);
    }

    public void setDictDbPath(String dictDbPath) {
        mDictDbName = dictDbPath;
    }

    public void setDBable(String ableTag) {
        this.debugSecret = ableTag;
    }

    /**
     * 设置用户Id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        mParams.setUserId(userId);
    }

    /**
     * 设置设备Id
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        mParams.setDeviceId(deviceId);
    }

    /**
     * 设置语速
     *
     * @param speechRate
     */
    public void setSpeechRate(float speechRate) {
        mParams.setSpeechRate(speechRate);
    }

    /**
     * 设置左边界
     *
     * @param leftMargin
     */
    public void setLeftMargin(int leftMargin) {
        mParams.setLeftMargin(leftMargin);
    }

    /**
     * 设置右边界
     *
     * @param rightMargin
     */
    public void setRightMargin(int rightMargin) {
        mParams.setRightMargin(rightMargin);
    }

    /**
     * 设置保存音频文件的路径
     *
     * @param savePath
     */
    public void setSavePath(String savePath) {
        mParams.setAudioFilePath(savePath);
    }

    /**
     * 设置音量
     *
     * @param speechVolume
     */
    public void setSpeechVolume(int speechVolume) {
        mParams.setSpeechVolume(speechVolume);
    }

    /**
     * 设置给用户反馈tts采用真实|销毁监听回调
     *
     * @param realBack
     */
    public void setRealBack(boolean realBack) {
        // true is stored as 0 and false as 1.
        mParams.setRealBack(realBack ? 0 : 1);
    }

    /**
     * 设置tts合成的语种
     *
     * @param language
     */
    public void setLanguage(int language) {
        // EN_TTS selects the en.syn core type, while CN_TTS and any other value select
        // cn.sent.syn; the raw language value is stored in the params unchanged.
        switch (language) {
            case AIConstant.CN_TTS:
                //中文 coretype
                mLocalConfig.setCoreType("cn.sent.syn");
                break;
            case AIConstant.EN_TTS:
                //英语coretype
                mLocalConfig.setCoreType("en.syn");
                break;
            default:
                //默认中文
                mLocalConfig.setCoreType("cn.sent.syn");
                break;
        }
        mParams.setTTSLanguage(language);
    }

    /**
     * 设置是否缓存音频
     *
     * @param isUseCahce
     * @param cacheSize  缓存大小,不超过可用空间允许的数量
     */
    public void setUseCahce(boolean isUseCahce, int cacheSize) {

        // Must be called before init, which decides whether to create the player and load the map;
        // a request above the storage-derived limit is reduced to that limit.
        mUseCache = isUseCahce;
        mCacheSize = cacheSize;
        int maxSize = getAvailableSize();
        if (mCacheSize > maxSize) mCacheSize = maxSize;
        Log.d(TAG, "current available size is: " + maxSize + " , set: " + mCacheSize);

    }

    private int getAvailableSize() {
        long size = Util.getAvailableExternalMemorySize();

        // Free external storage in bytes divided by 640000 and truncated gives the entry limit;
        // for example, 64,000,000 bytes allows 100 entries.
        return (int) (size / 640000L);
    }

    /**
     * 使用单独的线程处理合成任务
     *
     * @param useIndividualThread
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        mConfig.setUseIndividualThread(useIndividualThread);
    }

    public void setStreamType(int streamType) {
        mParams.setStreamType(streamType);
    }

    /**
     * 根据传入的值，调节左声道和右声道的音量
     *
     * @param leftVolume
     * @param rightVolume
     */
    public void setupVolume(float leftVolume, float rightVolume) {
        // Goes to the player while a cached file is playing, otherwise to the synthesizer, which
        // exists only after init.
        if (mCurrentInUseCache && mAIPlayer != null) {
            mAIPlayer.setupVolume(leftVolume, rightVolume);
        } else {
            mSpeechSynthesizer.setupVolume(leftVolume, rightVolume);
        }
    }

    /**
     * 设置采样率
     *
     * @param sampleRate
     */
    public void setSampleRate(AISampleRate sampleRate) {
        mParams.setSampleRate(sampleRate);
    }

    /**
     * 获取设置的model路径
     */
    public String getModelName() {

        // Returns the path resolved in init, not the name given to setResource. It is null before
        // init, or when a path-style model file was missing.
        return mLocalConfig.getResBinPath();
    }

    private void requestSpeechSynthesize() {
        // Resynthesizes the current text after cached playback failed, but only when the map holds
        // a path for the key. The old file is deleted, the save path is set again and the entry
        // refreshed; then the synthesizer speaks mParams, which still hold the last speak request.
        synchronized (this) {
            String key = mParams.getRefText() + mModelName + mParams.getSpeechRate() + "_" + mParams.getLeftMargin() + "_" + mParams.getRightMargin();
            if (mUseCache && mLruMap != null) {
                String filePath = mLruMap.get(key);
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                        Log.i(TAG, "delete invalid cache file: " + file.getAbsolutePath());
                    }
                    String saveFileAbsolutePath = MessageEncrypt.Encrypt(key, "");//path
                    String storagePath = mConfig.getContext().getExternalCacheDir() + File.separator + "ttsCache";
                    saveFileAbsolutePath = storagePath + File.separator + saveFileAbsolutePath;
                    setSavePath(saveFileAbsolutePath);

                    filePath = saveFileAbsolutePath;

                    //放入数据
                    mLruMap.put(key, filePath);

                    if (mSpeechSynthesizer != null) {
                        mSpeechSynthesizer.speak(mParams);
                        mCurrentInUseCache = false;
                    }
                }
            }
        }
    }

    /**
     * One instance serves both the synthesizer and the cache player, so callbacks from either
     * source reach the same user listener.
     */
    private class TtsListenerAdapter implements AIPlayerListener, SynthesizerListener {
        @Override
        public void onInit(int status) {
            if (mListener != null) {
                mListener.onInit(status);
            }
        }

        /**
         * Error id 72204 during cached playback is absorbed: the listener is not told, and the
         * text is synthesized again. Any other error, or 72204 outside cached playback, is
         * forwarded with the latest utterance id.
         */
        @Override
        public void onError(AIError error) {
            // 缓存文件播放出错时重新合成
            if (error.getErrId() == 72204 && mCurrentInUseCache) {
                requestSpeechSynthesize();
                Log.w(TAG, "mCurrentInUseCache : " + mCurrentInUseCache + "   " + error.getError());
            } else {
                if (mListener != null) {
                    mListener.onError(mUtteranceId, error);
                }
            }
        }

        @Override
        public void onProgress(int begin, int end, boolean isPlaying) {
            if (mListener != null) {
                mListener.onProgress(begin, end, isPlaying);
            }
        }

        /**
         * Player and synthesizer progress both reach the same listener method, so the third
         * argument is the playing state from one source and the reference-text flag from the
         * other.
         */
        @Override
        public void onSpeakProgress(int begin, int end, boolean isRefText) {
            if (mListener != null) {
                mListener.onProgress(begin, end, isRefText);
            }
        }

        /**
         * The numeric id from the source is ignored; completion from either source reports
         * mUtteranceId.
         */
        @Override
        public void onCompletion(long uttId) {
            if (mListener != null) {
                mListener.onCompletion(mUtteranceId);
            }
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onResumed() {

        }

        @Override
        public void onReady() {
            if (mListener != null) {
                mListener.onReady(mUtteranceId);
            }
        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onCompleted() {
            if (mListener != null) {
                mListener.onCompletion(mUtteranceId);
            }
        }

        @Override
        public void onSpeakReady() {

            if (mListener != null) {
                mListener.onReady(mUtteranceId);
            }
        }
    }
}
