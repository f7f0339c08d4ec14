package picker;

/**
 * Result of the date / date-time picker.
 */
public interface DatePickCallback {
    /**
     * @param requestCode always 0
     * @param resultCode  Activity.RESULT_OK when picked, RESULT_CANCELED when cancelled
     * @param date        "yyyy/MM/dd" or "yyyy/MM/dd/HH/mm"; "" when cancelled
     */
    void onDatePicked(int requestCode, int resultCode, String date);
}
