/*
 * Callback pair reporting whether a requested permission was granted or denied.
 */
package tw.org.zalbeto.app.android.netreg.Model;

public interface IPermission {
    //实现权限允许方法
    void onPermissionGranted();

    //实现权限拒绝方法
    void onPermissionDenied();
}
