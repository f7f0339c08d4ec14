package tw.org.zalbeto.app.android.dataclass;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Push messages kept in their own preferences file, one entry per message: the key orders the
 * entries by arrival, the value is the date and the message.
 */
public class NotifyMessage {

    private static final String PREF_NAME = "pushNotifyMessage";
    private static final String SEPARATOR = "\n";

    private SharedPreferences pref;
    private String message = "";
    private String date = "";

    public NotifyMessage(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public void insert(String msg, String datetime) {
        String key = String.format(Locale.US, "%019d", System.currentTimeMillis()) + "_" + pref.getAll().size();
        pref.edit().putString(key, datetime + SEPARATOR + (msg == null ? "" : msg)).apply();
    }

    /**
     * Loads the entry under key into getMessage() / getDate().
     */
    public void setData(String key) {
        String value = pref.getString(key, "");
        int index = value.indexOf(SEPARATOR);
        if (index < 0) {
            date = "";
            message = value;
        } else {
            date = value.substring(0, index);
            message = value.substring(index + SEPARATOR.length());
        }
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
