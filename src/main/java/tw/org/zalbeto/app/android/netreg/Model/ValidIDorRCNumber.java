package tw.org.zalbeto.app.android.netreg.Model;

/**
 * Tells which kind of number was typed, in the order of R.array.idTypes_id:
 * 1 病歷號, 2 身分證字號, 3 居留證號, 4 護照號碼, 0 invalid.
 */
public class ValidIDorRCNumber {

    /**
     * Two-digit codes of the first letter, A..Z.
     */
    private static final int[] LETTER_CODES = {
            10, 11, 12, 13, 14, 15, 16, 17, 34, 18, 19, 20, 21,
            22, 35, 23, 24, 25, 26, 27, 28, 29, 32, 30, 31, 33
    };

    public static int check(String idNo) {
        if (idNo == null) {
            return 0;
        }
        String id = idNo.trim().toUpperCase();
        if (id.length() == 0) {
            return 0;
        }
        // 身分證字號: letter, 1 or 2, 8 digits
        if (id.matches("[A-Z][12][0-9]{8}")) {
            return checksum(id, id.charAt(1) - '0') ? 2 : 0;
        }
        // 新式居留證: letter, 8 or 9, 8 digits, same rule as the national ID
        if (id.matches("[A-Z][89][0-9]{8}")) {
            return checksum(id, id.charAt(1) - '0') ? 3 : 0;
        }
        // 舊式居留證: two letters, 8 digits; the second letter counts by the last digit of its code
        if (id.matches("[A-Z][A-D][0-9]{8}")) {
            return checksum(id, LETTER_CODES[id.charAt(1) - 'A'] % 10) ? 3 : 0;
        }
        // 病歷號: digits only
        if (id.matches("[0-9]+")) {
            return 1;
        }
        // 護照號碼: letters and digits
        if (id.matches("[A-Z0-9]{5,20}")) {
            return 4;
        }
        return 0;
    }

    /**
     * Weights 1, 9 on the letter code, then 8..1 on the second position and the next seven
     * digits, 1 on the check digit; the sum must end in 0.
     */
    private static boolean checksum(String id, int second) {
        int code = LETTER_CODES[id.charAt(0) - 'A'];
        int sum = code / 10 + (code % 10) * 9 + second * 8;
        for (int i = 2; i < 9; i++) {
            sum += (id.charAt(i) - '0') * (9 - i);
        }
        sum += id.charAt(9) - '0';
        return sum % 10 == 0;
    }
}
