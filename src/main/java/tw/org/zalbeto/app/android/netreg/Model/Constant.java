/*
 * Static-style helpers, reached through the single Companion instance, that check whether another
 * app can be launched, start it, or open its store page. Each takes a Context and a package name.
 * The store helper falls back to a browser URL when the store intent cannot start.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

import tw.org.zalbeto.app.android.netreg.R;

public final class Constant {
    public static final class Companion {

        /**
         * 判斷APP是否安裝
         */
        public final boolean isPackageInstalled(Context mContext, String packageName) {
            // A null context is treated as not installed.
            PackageManager p = (mContext != null) ? mContext.getPackageManager() : null;
            if (p == null) {
                return false;
            }
            Intent i = p.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            // A launch intent alone is not enough; the method returns true only if at least one
            // activity resolves for it.
            List<ResolveInfo> resolveInfoList = p.queryIntentActivities(i, 65536);
            return !resolveInfoList.isEmpty();
        }

        /**
         * 啟動已安裝的APP
         */
        public final void tryStartApp(Context mContext, String packageName) {
            // Does nothing when the context is null or the package has no launch intent.
            PackageManager packageManager = (mContext != null) ? mContext.getPackageManager() : null;
            if (packageManager != null) {
                Intent startPackage = packageManager.getLaunchIntentForPackage(packageName);
                if (startPackage != null) {
                    mContext.startActivity(startPackage);
                }
            }
        }

        public final void tryGoGooglePlay(Context context, String packageName) {
            // Any exception from starting the store intent, such as having no handler, leads to
            // the browser fallback. Both URIs are string resources formatted with the package
            // name.
            try {
                //開啟 GooglePlay
                context.startActivity(
                        new Intent(
                                "android.intent.action.VIEW",
                                Uri.parse(context.getString(R.string.URI_MARKET, packageName))
                        )
                );
            } catch (Exception e) {
                //無法開啟 GooglePlay 時，改開網頁
                Intent intent = new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(context.getString(R.string.URI_BROWSER, packageName))
                );
                List<ResolveInfo> list;
                // API 33 and later use the ResolveInfoFlags overload; older levels use the
                // int-flag overload with a different flag.
                if (Build.VERSION.SDK_INT >= 33) {
                    list = context.getPackageManager().queryIntentActivities(
                                    intent,
                                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
                } else {
                    list = context.getPackageManager().queryIntentActivities(
                                    intent,
                                    PackageManager.GET_META_DATA);
                }
                // The browser intent starts only if the query for it returns at least one
                // activity; otherwise the exception message is shown.
                if (list != null && list.size() > 0) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        private Companion() {
        }
    }

    /**
     * The only Companion instance; its constructor is private, so callers go through
     * Constant.Companion.
     */
    public static final Companion Companion = new Companion();
}
