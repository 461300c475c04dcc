/*
 * Loads the device's phone contacts into one shared, process-wide map keyed by contact id, and
 * turns that map into JSON or a flat text form. refreshContacts queries the phone-number rows and
 * groups them per contact. It drops unwanted names and empty or repeated numbers, and attaches
 * normalized and pinyin name forms. getContacts and getContactsJson read whatever the last refresh
 * left, so refreshContacts must run first for them to hold data. formatContacts builds the text
 * that storeContactsHash hands to PrefHelper.
 */
package com.dorbevan.carrobot.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.quavador.namenormal.ContactNameNormUtils;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.database.ResourceInitializer;
import com.dorbevan.util.PinYinHelper;
import com.dorbevan.util.PrefHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsData extends BaseModel{
    private static final String TAG = "ContactsData";
    private String account = null;
    /**
     * Keyed by contact id. refreshContacts clears or replaces it, and getContacts returns this
     * same instance, so callers share it.
     */
    private LongSparseArray<ContactInfo> contacts = new LongSparseArray<>();

    private static ContactsData instance;

    private ContactsData() {
    }

    /**
     * Creates the single instance lazily under the class lock.
     */
    public static synchronized ContactsData getInstance() {
        if (null == instance) {
            instance = new ContactsData();
        }
        return instance;
    }

    /**
     * Returns the cached map without querying; it stays empty until refreshContacts runs.
     */
    public LongSparseArray<ContactInfo> getContacts(Context context) {
        return contacts;
    }

    public String getAccount() {
        return account;
    }

    @SuppressLint("DefaultLocale")
    public LongSparseArray<ContactInfo> refreshContacts(Context context, String ac) {
        // Clearing first also empties any map a caller got earlier, and an empty or denied query
        // returns this cleared map.
        if (contacts != null)
        {
            contacts.clear();
        }
        account = ac;
        AILog.i(TAG, "getContactsWithRefresh mAccount : " + account);
        long start_time = System.currentTimeMillis();
        AILog.i(TAG, "start_time:"+System.currentTimeMillis());
        Cursor phoneCursor = null;
        Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        };
        try {
            // Each row is one phone number, so a contact with several numbers appears in several
            // rows with the same contact id.
            phoneCursor = context.getContentResolver().query(PHONE_URI, projection, null, null, null);
            if (phoneCursor == null || phoneCursor.getCount() == 0) {
                contacts.clear();
                if (phoneCursor != null)
                {
                    phoneCursor.close();
                    phoneCursor = null;
                }
                return contacts;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // If the query itself threw, phoneCursor is still null, so this branch returns the
            // cleared map.
            if (phoneCursor == null || phoneCursor.getCount() == 0) {
                contacts.clear();
                if (phoneCursor != null)
                {
                    phoneCursor.close();
                    phoneCursor = null;
                }
                return contacts;
            }
        }
        LongSparseArray<ContactInfo> tempContacts = new LongSparseArray<>();
        if (phoneCursor != null) {
            ContactNameNormUtils contactNameNormUtils = new ContactNameNormUtils(context);
            AILog.i(TAG, "Get_有电话的联系人个数：" + phoneCursor.getCount());
            try {
                // Pinyin data is loaded for the loop and released in the finally block, even if
                // the loop throws.
                PinYinHelper.getInstance().load();
                int hasPhoneNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
                int idIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int phoneTypeIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int photoIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                while (phoneCursor.moveToNext()) {
                    // The per-row catch logs a bad row and skips it without ending the scan.
                    try {
                        if (phoneCursor.getInt(hasPhoneNumberIndex) > 0) {
                            long contactid = phoneCursor.getLong(idIndex);
                            String name = phoneCursor.getString(nameIndex);
                            // Drops rows whose name is exactly one of these three strings; an
                            // empty name is kept and later replaced by the number.
                            if (!TextUtils.isEmpty(name) && (TextUtils.equals(name, "电话") || TextUtils.equals(name, "号码") || TextUtils.equals(name, "号"))) {
                                AILog.d(TAG, "-------getContactsWithRefresh----not rule name:" + name);
                                continue;
                            }
                            String number = phoneCursor.getString(phoneIndex);
                            if (TextUtils.isEmpty(number)) {
                                AILog.d(TAG, "-------getContactsWithRefresh---number is null----name:" + name);
                                continue;
                            }
                            int numType = phoneCursor.getInt(phoneTypeIndex);
                            String photoThumbUri = phoneCursor.getString(photoIndex);
                            // Rows that share a contact id merge into one ContactInfo, and the
                            // name, photo, normalized names and pinyin all come from the first row
                            // seen.
                            ContactInfo contactInfo = tempContacts.get(contactid);
                            if (contactInfo == null) {
                                contactInfo = new ContactInfo();
                                contactInfo.setContactId(contactid);
                                contactInfo.setPhotoThumbUri(photoThumbUri);
                                // With no display name, the number becomes the shown name, while
                                // normalization and pinyin still use the raw name.
                                contactInfo.setName(TextUtils.isEmpty(name) ? number : name);
                                String nameNorm = contactNameNormUtils.getNameNormResult(name).toUpperCase();
                                if (nameNorm != null) {
                                    // The normalized result is upper-cased and then split on
                                    // commas into several name forms.
                                    contactInfo.setNameNorm(nameNorm.split(","));
                                }

                                contactInfo.setPinyin(PinYinHelper.expandCombinations(PinYinHelper.getPinyinSegments(name)));
                                tempContacts.put(contactid, contactInfo);
                            }

                            ContactInfo.PhoneInfo phoneInfo = new ContactInfo.PhoneInfo();
                            phoneInfo.setNumber(number);
                            // Duplicates are found by exact string equality within one contact, so
                            // "123" and "1 23" both stay. Example: two rows of 123 under contact 7
                            // yield one PhoneInfo.
                            boolean repeated = false;
                            if (contactInfo.getPhoneInfos() != null && contactInfo.getPhoneInfos().size() > 0) {
                                for (ContactInfo.PhoneInfo info : contactInfo.getPhoneInfos()) {
                                    if (info != null && info.getNumber().equals(phoneInfo.getNumber())) {
                                        repeated = true;
                                    }
                                }
                            }
                            if (!repeated) {
                                phoneInfo.classifyNumType(numType, phoneInfo.getNumber());
                                // Each kept number is also passed to ResourceInitializer before it
                                // is attached to the contact.
                                ResourceInitializer.getInstance(context).insert(phoneInfo);
                                contactInfo.addPhoneInfo(phoneInfo);
                                AILog.d(TAG, "-------getContactsWithRefresh-------contactInfo:" + contactInfo.toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AILog.e(TAG, "getContactsWithRefresh exception:" + e.toString());
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                AILog.e(TAG, "getContactsWithRefresh exception:" + e.toString());
            } finally {
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
                PinYinHelper.getInstance().clear();
            }
        }

        long time = System.currentTimeMillis();
        // The new map replaces the cached one only when at least one contact was kept; otherwise
        // the map cleared at the start is returned.
        if(tempContacts.size() > 0){
            contacts.clear();
            contacts = tempContacts;
        }
        AILog.d(TAG, "gap:" + (time - start_time) + ",contactInfo size:" + contacts.size());
        return contacts;
    }

    /**
     * Converts contacts in index order, which for LongSparseArray is ascending contact id, and
     * skips null entries.
     */
    private JSONArray contactsToJson(Context context, LongSparseArray<ContactInfo> contacts) throws JSONException {
        long start = System.currentTimeMillis();
        JSONArray array = new JSONArray();
        if (contacts != null) {
            int count = contacts.size();
            for (int i = 0; i < count; i++) {
                ContactInfo contactInfo = contacts.valueAt(i);
                if (contactInfo != null) {
                    array.put(contactInfo.toJson());
                }
            }
        }
        AILog.d(TAG, "convert contacts to json time cost:" + (System.currentTimeMillis() - start));
        return array;
    }

    /**
     * Serializes the cached map as it stands, so an empty map yields an empty array.
     */
    public JSONArray getContactsJson(Context context) throws JSONException {
        return contactsToJson(context, contacts);
    }

    /**
     * The formatted string itself goes to PrefHelper.setContactsHashcode, and getContactVersion
     * reads an int back from PrefHelper.
     */
    public void storeContactsHash(Context mContext, String formattedContacts) {
        PrefHelper.setContactsHashcode(mContext, formattedContacts);
    }

    public int getContactVersion(Context mContext) {
        return PrefHelper.getContactsHashcode(mContext);
    }



    /**
     * Builds "name,number,...,|" for each contact with a non-empty name, in contact id order,
     * using each PhoneInfo's string form; null or empty input yields an empty string. Example: Ann
     * with two numbers gives Ann,p1,p2,| .
     */
    public String formatContacts(LongSparseArray<ContactInfo> contacts) {
        AILog.i(TAG, "formatContactsAndPhoneHashCode:" + (contacts == null ? 0 : contacts.size()));
        StringBuilder content = new StringBuilder();
        if (contacts == null || contacts.size() == 0) {
            return content.toString();
        }
        long start = System.currentTimeMillis();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            ContactInfo contactInfo = contacts.valueAt(i);
            if (contactInfo != null) {
                String name = contactInfo.getName();
                List<ContactInfo.PhoneInfo> phoneInfos = contactInfo.getPhoneInfos();
                if (!TextUtils.isEmpty(name)) {
                    content.append(name).append(',');
                    for (ContactInfo.PhoneInfo info : phoneInfos) {
                        content.append(info).append(',');
                    }
                    content.append('|');
                }
            }
        }
        AILog.i(TAG, "format contacts interval : " + (System.currentTimeMillis() - start));
        return content.toString();
    }
}
