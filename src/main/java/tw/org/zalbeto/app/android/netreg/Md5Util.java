/*
 * Builds the hourly key that ApiClient sends as authKey. The current GMT time, cut to the hour, is
 * appended to a fixed prefix, hashed with MD5 and written as 32 uppercase hex characters.
 */
package tw.org.zalbeto.app.android.netreg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * MD5 的加密驗證</p>
 */
public abstract class Md5Util {

    /**
     * 回傳依時間產生的驗證密碼
     * @return 逾時驗證密碼
     */
    public static String getAuthKey() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");

        // Fixing the zone to GMT makes the key independent of the device's zone, so every call
        // within the same GMT hour yields the same key.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = formatter.format(Calendar.getInstance().getTime());
        String str = md5Hex(("YOUR_AUTH_SALT" + date).getBytes()).toUpperCase();
        return str;
    }

    private static String bytesToHex(byte[] bytes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes into 0 to 255, and single-digit values get a
            // leading zero, so 10 becomes "0a".
            int i = b & 0xff;
            if (Integer.toHexString(i).length() == 1) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(i)).append(sep);
        }
        return sb.toString();
    }

    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);
            byte[] digest = md.digest();
            return bytesToHex(digest, "");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
