/*
 * Wraps one AlertDialog.Builder per instance to show a one-button alert or a two-button confirm.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * Both methods share this builder, so settings carry over between calls. An empty title keeps
     * any earlier title, and a negative button set by showConfirm still appears in a later
     * showAlert.
     */
    private AlertDialog.Builder ab;
    private Context c;

    public void showAlert(String title, String msg, String okText, DialogInterface.OnClickListener onClickListener) {
        if (!title.equals("")) ab.setTitle(title);
        ab.setMessage(msg).setPositiveButton(okText, onClickListener);
        ab.show();
    }

    public void showConfirm(String title, String msg, String yesText, DialogInterface.OnClickListener yesOnClickListener, String noText, DialogInterface.OnClickListener noOnClickListener) {
        if (!title.equals("")) ab.setTitle(title);
        ab.setMessage(msg).setPositiveButton(yesText, yesOnClickListener);
        // The negative button runs the supplied listener, if any, and dismisses the dialog.
        ab.setNegativeButton(noText, noOnClickListener);
        ab.show();
    }

    public DialogHelper(Context c) {
        ab = new AlertDialog.Builder(c);
        this.c = c;
    }
}
