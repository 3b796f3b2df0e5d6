/*
 * Reports whether the running app's own package has the debuggable flag set in its application
 * info, answering false when the package manager cannot find the package.
 */
package jp.tordenor.mapsgrandprix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CheckManifest {

    /**
     * Manifestのデバッグフラグを見て、開発者向け情報を含むか含まないか判断する。
     * @param ctx　コンテキスト(Activity等)
     * @return デバッグモードで動作しているならtrue,そうでなければfalse
     */
    public static boolean isDebugable(Context ctx) {

        boolean debugable = false;

        PackageManager manager = ctx.getPackageManager();
        ApplicationInfo applicationInfo;

        // check if this application is debuggable
        try{
            applicationInfo = manager.getApplicationInfo(ctx.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return debugable;
        }

        // Masks out one bit of the flags word, so other flags set alongside it do not change the
        // answer.
        if( (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE ){
            debugable = true;
        }

        return debugable;
    }
}
