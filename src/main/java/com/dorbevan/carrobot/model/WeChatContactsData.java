/*
 * Keeps an in-memory set of chat contacts, each indexed both in an ordered list and in a map keyed
 * by id. addContact builds a contact with its normalised name readings and pinyin and adds it to
 * both indexes. getContact looks a contact up by id, while getContacts and toJsonArray walk the
 * list. The names-hash methods store and read a value through the preferences helper, using the
 * context given when the instance was created.
 */
package com.dorbevan.carrobot.model;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.namenormal.ContactNameNormUtils;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.WeChatContactInfo;
import com.dorbevan.util.PinYinHelper;
import com.dorbevan.util.PrefHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatContactsData extends BaseModel {

    private static WeChatContactsData instance;

    private Context context;

    /**
     * Copy-on-write, so getContacts can hand out the list itself and callers can iterate it while
     * addContact appends.
     */
    private final List<WeChatContactInfo> contacts = new CopyOnWriteArrayList<WeChatContactInfo>();

    private final Map<String, WeChatContactInfo> contactMap = new HashMap<String, WeChatContactInfo>();

    private ContactNameNormUtils normUtils;

    /**
     * Only the first call's context is kept; once the instance exists, later contexts are ignored.
     */
    public static synchronized WeChatContactsData getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatContactsData(context);
        }
        return instance;
    }

    private WeChatContactsData(Context context) {
        this.context = context;
        normUtils = new ContactNameNormUtils(this.context);
    }


    public WeChatContactInfo getContact(String key) {
        return contactMap.get(key);
    }

    /**
     * A sender of an incoming message becomes a contact under its id (the key getContact reads),
     * with its name's normalised readings and pinyin as ContactsData gives a phone contact. Returns
     * whether the contact is new.
     */
    public synchronized boolean addContact(String weChatId, String name) {
        // An empty id, an empty name and an id already present are all rejected, so each id
        // appears at most once in both the list and the map.
        if (TextUtils.isEmpty(weChatId) || TextUtils.isEmpty(name) || contactMap.containsKey(weChatId)) {
            return false;
        }
        WeChatContactInfo info = new WeChatContactInfo();
        info.setWeChatId(weChatId);
        info.setName(name);
        info.setFormatName(name);
        String nameNorm = normUtils.getNameNormResult(name);
        if (nameNorm != null) {
            // The result is a comma-separated list, so "ab,cd" becomes the readings AB and CD; a
            // null result leaves the readings unset.
            info.setNameNorm(nameNorm.toUpperCase().split(","));
        }
        // Called on every add, before the name's pinyin segments are read.
        PinYinHelper.getInstance().load();
        info.setPinyin(PinYinHelper.expandCombinations(PinYinHelper.getPinyinSegments(name)));
        // List and map change together inside this synchronized method, so both hold the same
        // contacts, the list in insertion order.
        contacts.add(info);
        contactMap.put(weChatId, info);
        return true;
    }

    public List<WeChatContactInfo> getContacts() {
        return contacts;
    }
    public JSONArray toJsonArray() throws JSONException {
        long costTimer = System.currentTimeMillis();
        JSONArray namesArray = new JSONArray();
        // The size is read once; only addContact changes the list and it only appends, so every
        // index below this size stays valid during the loop.
        int contactSize = contacts.size();
        for (int i = 0; i < contactSize; i++) {
            JSONObject jsonObject = contacts.get(i).toJson();
            namesArray.put(jsonObject);
        }
        costTimer = System.currentTimeMillis() - costTimer;
        AILog.d("WeChatContactsData", "convert contacts to json time cost:" + costTimer);
        return namesArray;
    }

    public void saveContactNamesHash(String contactNames) {
        PrefHelper.setContactsHashcode(context, contactNames);
    }

    public int getContactNamesHash() {
        return PrefHelper.getContactsHashcode(context);
    }
}
