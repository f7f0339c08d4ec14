/*
 * Single no-argument callback interface; implementers decide what callBack does.
 */
package tw.org.zalbeto.app.android.netreg.Model;

public interface MedListListener {
    void callBack();
}
