/*
 * Returns a per-device identifier kept as the first line of _CROPRO_CONFIG_ under the CroPro root.
 * When that line is missing or empty, a new "CroPro-" plus random UUID is generated and written. A
 * failed write is only logged, so the new value is still returned but regenerated on the next
 * call.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class FingerPrint {
    public static final String APP_ROOT_DIR = "/CroPro/";
    public static final String CPFP = "_CROPRO_CONFIG_";
    public static final String CPFP_PF = "CroPro-";

    public static String getFingerPrint(Context context) {
    	String appRootDirPath = FileUtil.getAppRootDir(context, APP_ROOT_DIR);
    	String filePath = appRootDirPath + CPFP;
    	String strLine = FileUtil.readLineSdFile(filePath);
    	if (TextUtils.isEmpty(strLine)) {
    		strLine = CPFP_PF + UUID.randomUUID().toString();
    		try {
				FileUtil.write2SDFromBytes(filePath, strLine.getBytes());
			} catch (IOException e) {
				Logger.e("Got exception " + "IOException.");
			}
    	}
        return strLine;
    }

}
