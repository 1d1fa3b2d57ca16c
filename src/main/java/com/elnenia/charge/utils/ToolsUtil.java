/*
 * Upgrade helpers: the external-storage root serves as the download folder, and the upgrade_apk
 * file in a given folder is passed to the system as a package archive to view.
 */
package com.elnenia.charge.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class ToolsUtil {

    /**
     * 升级包的下载目录（外部存储根目录）
     */
    public static String getDownloadDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 把 dir 下载好的 upgrade_apk 交给系统安装器
     */
    public static void installApk(Activity activity, String dir) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(dir, "upgrade_apk")), "application/vnd.android.package-archive");
        // The new-task flag lets the installer screen open in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
