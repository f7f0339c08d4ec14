/*
 * Callback that receives a single string result, such as a picked time.
 */
package tw.org.zalbeto.app.android.netreg.Model;

public interface DataCallBack {
    void getData( String strData);
}
