/*
 * Allows downloads only while external storage is mounted read-write.
 */
package com.pribevia;

import android.os.Environment;

final class DownloadPolicy {

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
