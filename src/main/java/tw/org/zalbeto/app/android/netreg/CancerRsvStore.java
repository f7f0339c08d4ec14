/*
 * Keeps reservation records as JSON strings in an encrypted preference file, one entry per record
 * under the key idNo + chartNo + schedulingDate. An instance plays two roles: it holds the open
 * preference handle, and its fields hold one record once load or getRecords has filled them.
 * saveRecord writes a whole record, updateField rewrites one name inside a stored record, load
 * reads one back, and getRecords reads every entry into detached instances. Below platform level
 * M, or when the file can't be opened, prefs stays null; the reading and writing methods then do
 * nothing, and getRecords returns an empty list.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;

import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancerRsvStore {
    private Context context;
    /**
     * Null below platform level M or after a failed open. updateField, load, saveRecord and
     * getRecords test it first, but getPrefs hands it out unchecked.
     */
    private SharedPreferences prefs;
    /**
     * Record fields. They are set only by load or the setters; saveRecord writes its arguments
     * straight to the file.
     */
    private String idNo;
    private String name;
    private String birthday;
    private String hospitalId;
    private String hospitalName;
    private String classify;
    private String schedulingDate;
    private String desc;
    private String chartNo;
    private String alertTime;
    private String isNotify;

    /**
     * Opens the encrypted file, creating it on first use. The master key comes from the Android
     * keystore through MasterKeys.getOrCreate.
     */
    public CancerRsvStore(Context context) {
        this.context = context;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Key names are encrypted deterministically with AES256-SIV, so a plain key always
                // maps to the same stored name and lookups by key work. Values use AES256-GCM.
                prefs = EncryptedSharedPreferences.create(
                        "CancerRsvAlertData",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            }
        } catch (GeneralSecurityException | IOException e) {
            // The error is only printed, and the instance remains usable with prefs left null.
            e.printStackTrace();
        }
    }

    /**
     * Rewrites one name inside the JSON stored under key with and keeps the other names. Example:
     * field isNotify with value "0" turns a stored isNotify of "1" into "0". A name not yet
     * present is added.
     */
    public void updateField(String with, String field, String value) {
        SharedPreferences preferences = prefs;
        if (preferences == null) return;
        // A missing key yields the empty string, which skips the update, so this method never
        // creates a new entry.
        String dataStr = preferences.getString(with, "");
        if (!dataStr.equals("")) {
            try {
                JSONObject data = new JSONObject(dataStr);
                data.put(field, value);
                // apply() updates the in-memory values at once and writes to disk in the
                // background, so a read that follows in the same process sees the change.
                preferences.edit().putString(with, data.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getAlertTime() {
        return alertTime;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Returns one detached copy per stored entry, or an empty list when the file is empty. A
     * fresh loader object is used for every key, and each entry's fields are copied into a new
     * instance.
     */
    public List getRecords() {
        // A second instance is opened instead of reusing this one's prefs; it reads the same file.
        CancerRsvStore store = new CancerRsvStore(context);
        if (store.getPrefs() == null) return new ArrayList<>();
        Map<String, ?> data = store.getPrefs().getAll();
        List<CancerRsvStore> stores = new ArrayList<>();
        // Entries come in the preference map's order, which is not sorted.
        for (Map.Entry item : data.entrySet()) {
            store = new CancerRsvStore(context);
            // If load meets a missing name, the fields read before it keep their values and the
            // rest stay null. An entry that is not JSON leaves all of them null.
            store.load(item.getKey().toString());
            // The copy opens its own preference handle too, so a returned record can still call
            // updateField or load.
            CancerRsvStore rec = new CancerRsvStore(context);
            rec.setIdNo(store.getIdNo());
            rec.setName(store.getName());
            rec.setBirthday(store.getBirthday());
            rec.setHospitalId(store.getHospitalId());
            rec.setHospitalName(store.getHospitalName());
            rec.setClassify(store.getClassify());
            rec.setSchedulingDate(store.getSchedulingDate());
            rec.setDesc(store.getDesc());
            rec.setChartNo(store.getChartNo());
            rec.setAlertTime(store.getAlertTime());
            rec.setIsNotify(store.getIsNotify());
            stores.add(rec);
        }
        return stores;
    }

    public String getChartNo() {
        return chartNo;
    }

    public String getClassify() {
        return classify;
    }

    public String getDesc() {
        return desc;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getIdNo() {
        return idNo;
    }

    public String getIsNotify() {
        return isNotify;
    }

    public String getName() {
        return name;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getSchedulingDate() {
        return schedulingDate;
    }

    /**
     * Stores all eleven values as one JSON object under idNo + chartNo + sDate, and saving the
     * same triple again overwrites the earlier record. With org.json, a null argument drops that
     * name, so a later load stops at it.
     */
    public void saveRecord(String idNo, String name, String birthday, String hospitalId, String hospitalName, String classify, String sDate, String desc, String chartNo, String alertTime, String isNotify) {
        JSONObject data;
        try {
            // Double-brace initialisation: an anonymous JSONObject subclass whose initializer
            // calls put for each name.
            data = new JSONObject() {{
                put("idNo", idNo);
                put("name", name);
                put("birthday", birthday);
                put("hospitalId", hospitalId);
                put("hospitalName", hospitalName);
                put("classify", classify);
                put("schedulingDate", sDate);
                put("desc", desc);
                put("chartNo", chartNo);
                put("alertTime", alertTime);
                put("isNotify", isNotify);
            }};

        } catch (JSONException e) {
            data = null;
            e.printStackTrace();
        }
        // Records are keyed by idNo + chartNo + schedulingDate
        if (prefs == null) return;
        // The instance fields are not touched here; call load to read the saved record into them.
        prefs.edit().putString(idNo + chartNo + sDate, data.toString()).apply();
    }

    public void setAlertTime(String alertTime) {
        this.alertTime = alertTime;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setChartNo(String chartNo) {
        this.chartNo = chartNo;
    }

    public void setClassify(String classify) {
        this.classify = classify;
    }

    /**
     * Replaces this instance's fields with the record stored under key. The names are read in the
     * order below, isNotify before alertTime.
     */
    public void load(String key) {
        if (prefs == null) return;
        try {
            // A missing key gives the empty string, which JSONObject rejects with a JSONException,
            // so every field keeps its previous value.
            String dataStr = prefs.getString(key, "");
            JSONObject rec = new JSONObject(dataStr);
            // getString throws for a missing name, so in a partial record only the names read
            // before the gap are updated.
            idNo = rec.getString("idNo");
            name = rec.getString("name");
            birthday = rec.getString("birthday");
            hospitalId = rec.getString("hospitalId");
            hospitalName = rec.getString("hospitalName");
            classify = rec.getString("classify");
            schedulingDate = rec.getString("schedulingDate");
            desc = rec.getString("desc");
            chartNo = rec.getString("chartNo");
            isNotify = rec.getString("isNotify");
            alertTime = rec.getString("alertTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public void setIsNotify(String isNotify) {
        this.isNotify = isNotify;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSchedulingDate(String schedulingDate) {
        this.schedulingDate = schedulingDate;
    }
}
