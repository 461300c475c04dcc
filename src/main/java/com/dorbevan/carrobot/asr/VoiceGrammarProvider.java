/*
 * Builds speech-recognition grammar text from a template asset by replacing placeholder lines with
 * '|'-joined word lists. Callers first gather each list through the get* methods, which read
 * contacts, WeChat contacts, local music, caller locations or given wake-up words and pass them to
 * a private formatter. They then hand the strings to buildGrammar. Most formatters dedupe through
 * a hash set, so word order is unspecified, and each one drops the trailing separator. One shared
 * instance is created lazily by getInstance.
 */
package com.dorbevan.carrobot.asr;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.bean.WeChatContactInfo;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.carrobot.model.ContactsData;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.model.WeChatContactsData;
import com.dorbevan.util.PrefHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoiceGrammarProvider {

    private static final String TAG = VoiceGrammarProvider.class.getName();
    /**
     * Set once by getInstance and never cleared.
     */
    private static VoiceGrammarProvider instance;

    private VoiceGrammarProvider() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized VoiceGrammarProvider getInstance() {
        if (instance == null) {
            instance = new VoiceGrammarProvider();
        }
        return instance;
    }

    /**
     * <p>Description:根据本地通讯录的联系人，构建拟态语法文件的联系人字符串。<p/>
     */

    public String getContacts(Context context) {
        // Besides returning the word list, formatContacts stores one short contact name in
        // preferences for the account taken from ContactsData.
        LongSparseArray<ContactInfo> contacts = ContactsData.getInstance().getContacts(context);
        AILog.i(TAG, "getContacts:" + contacts.size());
        return formatContacts(context, contacts);
    }

    /**
     * The three music getters read the same list and differ only in the field key passed to
     * formatMusicKeywords.
     */
    public String getMusicNames(Context context) {
        List<LocalMusicInfo> musics = LocalMusicData.getInstance().getMusics();
        AILog.i(TAG, "getMusics:" + musics.size());
        return formatMusicKeywords(musics, "name");
    }

    public String getMusicArtists(Context context) {
        List<LocalMusicInfo> musics = LocalMusicData.getInstance().getMusics();
        AILog.i(TAG, "getMusics:" + musics.size());
        return formatMusicKeywords(musics, "artist");
    }

    public String getMusicAlbums(Context context) {
        List<LocalMusicInfo> musics = LocalMusicData.getInstance().getMusics();
        AILog.i(TAG, "getMusics:" + musics.size());
        return formatMusicKeywords(musics, "album");
    }
    /**
     * <p>Description:根据本地微信联系人数据库，构建拟态语法文件的微信联系人字符串。<p/>
     */

    public String getWcContacts(Context context) {
        AILog.i(TAG, "getWcContacts()");
        List<WeChatContactInfo> weChatContacts = WeChatContactsData.getInstance(context).getContacts();
        return formatWcContacts(weChatContacts);
    }

    public String getCallerLocations(Context context) {
        LongSparseArray<ContactInfo> contacts = ContactsData.getInstance().getContacts(context);
        AILog.i(TAG, "getContacts:" + contacts.size());
        return formatCallerLocations(context, contacts);
    }

    public String getWakeupWords(Context context, List<String> wakeupWords){
        AILog.i(TAG, "getWakeupwords:" + wakeupWords.size());
        return formatWakeupWords(context,wakeupWords);
    }

    /**
     * Each string argument fills the placeholder of the same kind, and a null argument is appended
     * as the text "null". Returns null if the asset cannot be opened or read.
     */
    public String buildGrammar(Context context, String contactStr, String wcContactStr, String musicStr, String singerStr, String albumStr, String cityStr, String wakeUpWords, String assetPath) {

        StringBuilder contents = new StringBuilder();
        BufferedReader reader = null;
        String line;

        try {
            // The template is decoded as UTF-8; readLine strips line endings, so every emitted
            // line gets its own "\n".
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath), Charset.forName("UTF-8")));

            while ((line = reader.readLine()) != null) {
                if (line.contains("#CONTACTS#")) {
                    // Spaces are removed first so a token written as "#CONTACTS# ;" still matches
                    // "#CONTACTS#;"; e.g. "<name>: #CONTACTS#;" with contacts "a|b" becomes
                    // "<name>:a|b;\n". Only the first matching placeholder in this branch order is
                    // handled on a line.
                    contents.append(line.replaceAll(" ", "").replaceAll("#CONTACTS#;", ""));
                    contents.append(contactStr).append(";\n");
                } else if (line.contains("#WC_CONTACTS#")) {
                    contents.append(line.replaceAll(" ", "").replaceAll("#WC_CONTACTS#;", ""));
                    contents.append(wcContactStr).append(";\n");
                } else if (line.contains("#MUSICS#")) {
                    contents.append(line.replaceAll(" ", "").replaceAll("#MUSICS#;", ""));
                    contents.append(musicStr).append(";\n");
                } else if (line.contains("#SINGER#")) {
                    contents.append(line.replaceAll(" ", "").replaceAll("#SINGER#;", ""));
                    contents.append(singerStr).append(";\n");
                }
                else if (line.contains("#ALBUM#")) {
                    contents.append(line.replaceAll(" ", "").replaceAll("#ALBUM#;", ""));
                    contents.append(albumStr).append(";\n");
                }
                else if (line.contains("#CITYS#")) {
                    contents.append(line.replaceAll(" ", "").replaceAll("#CITYS#;", ""));
                    contents.append(cityStr).append(";\n");
                }else if (line.contains("#WAKEUP#")) {
                    contents.append(line.replaceAll(" ", "").replaceAll("#WAKEUP#;", ""));
                    contents.append(wakeUpWords).append(";\n");
                } else {
                    // Lines without a placeholder are copied unchanged.
                    contents.append(line + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AILog.e(TAG, "Template file " + assetPath + " not found, Pls fix this !");
            // Any partial output is discarded; the finally block still closes the reader.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contents.toString();
    }

    /**
     * <p>Description:将联系人列表转换成语法文件的联系人部分字符串。
     * 格式为|分割，如联系人1|联系人2|联系人3。<p/>
     *
     * @param contacts 联系人列表
     * @return 语法文件的联系人部分字符串
     */
    private String formatContacts(Context context, LongSparseArray<ContactInfo> contacts) {
        AILog.i(TAG, "formatContacts:" + (contacts == null ? 0 : contacts.size()));
        StringBuilder formatedStr = new StringBuilder();
        Set<String> contactNames = new HashSet<>();
        boolean isSelected = false;

        // Null or empty input yields an empty string and skips the preference write.
        if (contacts == null || contacts.size() == 0) {
            return formatedStr.toString();
        }

        for (int index = 0; index < contacts.size(); index++) {
            ContactInfo contactInfo = contacts.valueAt(index);
            String contactName = contactInfo.getName();
            String[] contactNameNorm = contactInfo.getNameNorm();
            if (TextUtils.isEmpty(contactName)) {
                continue;
            }
            // This runs before the norm checks, so the saved name is the first non-empty name in
            // array order shorter than 5 characters, even if that contact adds no grammar entry;
            // it is saved at most once per call.
            if(!isSelected&&contactName.length()<5){
                PrefHelper.saveFirstGrammarContactNameForAccount(context,ContactsData.getInstance().getAccount(),contactName);
                isSelected=true;
            }
            if (contactNameNorm == null) {
                continue;
            }

            // 多音字问题：只用norm去编译语法
            for (String contactNamerReadingNorm : contactNameNorm) {
                // Only the normalized readings go into the grammar, skipping empty ones and any
                // longer than 80 characters; a contact with several readings contributes each one.
                if (TextUtils.isEmpty(contactNamerReadingNorm) || contactNamerReadingNorm.length() > 80) {
                    continue;
                }
                // 跳过名字为电话关键字的联系人
                if (TextUtils.equals(contactName, "电话")||TextUtils.equals(contactName, "号码")||TextUtils.equals(contactName, "号")) {
                    continue;
                }
                // This is reached only when the display name is none of the three phone keywords;
                // the set merges identical readings across contacts.
                contactNames.add(contactNamerReadingNorm);

            }
        }

        Object[] contactNamesArray = contactNames.toArray();
        int len = contactNamesArray.length;

        for (int i = 0; i < len; i++) {
            formatedStr.append((String) contactNamesArray[i]).append("|");
        }
        AILog.i(TAG, "Gram contact item size:" + contactNames.size());
        // Each entry is non-empty and followed by '|', so any non-empty result has at least 2
        // characters; e.g. one entry "x" gives "x|" and then "x".
        if (formatedStr.length() > 1) {
            formatedStr.deleteCharAt(formatedStr.length() - 1);
            return formatedStr.toString();
        } else {
            return formatedStr.toString();
        }
    }

    // 将微信联系人列表转换成语法文件的微信联系人部分字符串，以|分割
    private String formatWcContacts(List<WeChatContactInfo> wcContactInfos) {
        // Joins entries the same way as formatContacts, but the formatted name only gates a
        // contact: it must be non-empty and the contact must have norms, and only the norms are
        // added.
        AILog.i(TAG, "formatWcContacts(), wcContactInfos size:" + (wcContactInfos == null ? 0 : wcContactInfos.size()));
        StringBuilder formatedStr = new StringBuilder();
        Set<String> contactNamesNoEn = new HashSet<>();


        if (wcContactInfos == null || wcContactInfos.size() == 0) {
            return formatedStr.toString();
        }

        for (WeChatContactInfo contactInfo : wcContactInfos) {
            String formatedContact = contactInfo.getFormatName();
            String[] contactNameNorm = contactInfo.getNameNorm();
            if (TextUtils.isEmpty(formatedContact)) {
                continue;
            }
            if (contactNameNorm == null) {
                continue;
            }
            for (String norm : contactNameNorm) {
                if (TextUtils.isEmpty(norm) || norm.length() > 80) {
                    continue;
                }
                contactNamesNoEn.add(norm);
            }
        }

        Object[] contactsArray = contactNamesNoEn.toArray();
        int len = contactsArray.length;
        for (int j = 0; j < len; j++) {
            formatedStr.append((String) contactsArray[j]).append("|");
        }
        AILog.i(TAG, "Gram item size:" + contactNamesNoEn.size());
        if (formatedStr.length() > 1) {
            formatedStr.deleteCharAt(formatedStr.length() - 1);
            return formatedStr.toString();
        }
        return formatedStr.toString();
    }

    /**
     * type selects the field: "name", "artist" or "album"; any other value yields an empty string.
     * Empty field values are skipped and duplicates merge in the set.
     */
    private String formatMusicKeywords(List<LocalMusicInfo> musicInfos, String type) {
        AILog.i(TAG, "getFormatedKeywords musicInfos size:" + (musicInfos == null ? 0 : musicInfos.size()));
        StringBuilder formatedStr = new StringBuilder();
        Set<String> keywords = new HashSet<>();


        if (musicInfos == null || musicInfos.size() == 0) {
            return formatedStr.toString();
        }
        if (TextUtils.equals("name", type)) {
            for (LocalMusicInfo localMusicInfo : musicInfos) {
                String name = localMusicInfo.getNoEnName();

                if (TextUtils.isEmpty(name)){
                    continue;
                }
                keywords.add(localMusicInfo.getNoEnName());
            }
        }
        if (TextUtils.equals("artist", type)) {
            for (LocalMusicInfo localMusicInfo : musicInfos) {
                String artist = localMusicInfo.getNoEnArtist();

                if (TextUtils.isEmpty(artist)){
                    continue;
                }
                keywords.add(localMusicInfo.getNoEnArtist());
            }
        }
        if (TextUtils.equals("album", type)) {
            for (LocalMusicInfo i : musicInfos) {
                String album = i.getNoEnAlbum();
                if (TextUtils.isEmpty(album)){
                    continue;
                }
                keywords.add(i.getNoEnAlbum());
            }
        }
        Object[] array = keywords.toArray();
        int len = array.length;
        for (int i = 0; i < len; i++) {
            formatedStr.append((String) array[i]).append("|");
        }
        AILog.i(TAG, "Gram music item size:" + keywords.size());
        if (formatedStr.length() > 1) {
            formatedStr.deleteCharAt(formatedStr.length() - 1);
            return formatedStr.toString();
        }
        return formatedStr.toString();
    }

    private String formatCallerLocations(Context context, LongSparseArray<ContactInfo> contacts) {
        StringBuffer locations = new StringBuffer();
        // The map serves as a set: its values are ignored and repeated locations collapse to one
        // key.
        Map<String, Integer> locationSet = new HashMap<String, Integer>();
        for (int i = 0; i < contacts.size(); i++) {
            ContactInfo contact = contacts.valueAt(i);
            List<ContactInfo.PhoneInfo> phoneInfos = contact.getPhoneInfos();
            for (ContactInfo.PhoneInfo phoneInfo : phoneInfos) {
                locationSet.put(phoneInfo.getCallerLoc(), 0);
            }
        }
        // Empty locations are dropped here rather than while collecting.
        for(String location : locationSet.keySet()){
            if(location.length() > 0){
                locations.append(location);
                locations.append("|");
            }
        }
        // length is -1 when nothing was appended, so the delete is skipped; e.g. "x|y|" has length
        // 4 and loses index 3.
        int length = locations.length() - 1;
        return (length >= 0 ? locations.deleteCharAt(length) : locations).toString();
    }

    /**
     * Unlike the other formatters, this keeps list order and duplicates, dropping only empty
     * words.
     */
    private String formatWakeupWords(Context context, List<String> wakeupWords) {
        StringBuffer mWakeupWords = new StringBuffer();
        for(String w : wakeupWords){
            if(w.length() > 0){
                mWakeupWords.append(w);
                mWakeupWords.append("|");
            }
        }
        int length = mWakeupWords.length() - 1;
        return (length >= 0 ? mWakeupWords.deleteCharAt(length) : mWakeupWords).toString();
    }
}
