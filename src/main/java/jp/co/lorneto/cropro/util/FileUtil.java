/*
 * Storage helpers that choose a root directory, read a file's first line, and write a byte array
 * to a file. Before writing, any missing parent directories are created. Writes flow from
 * write2SDFromBytes to createAbsFile, which calls creatSDDir when the file is new.
 */
package jp.co.lorneto.cropro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
	
	/**
	 * sdcardが存在しない場合、/data/data/パッケージ名配下のパスを返す。
	 */
	@SuppressLint("SdCardPath")
	public static String getAppRootDir(Context context, String appRootDirName) {
		String apppath = "";
	
		if (isHasSdcard()) {
			// appRootDirName is appended as-is, so it should start with a slash; for example,
			// "/CroPro/" gives "<external root>/CroPro/".
			apppath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ appRootDirName;
		} else {
			apppath = "/data/data/" + context.getPackageName() + appRootDirName;
		}
	
		return apppath;
	}
	
	/**
	 * sdcardが存在するかどうかチェック。
	 */
	public static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED) ? true : false;
	}
	
	/**
	 * ファイルの先頭行を読み取る。
	 */
	public static String readLineSdFile(String filePath) {
		String txtString = "";
		try {
			if(isFileExist(filePath)) {
				FileReader fr = new FileReader(filePath);
				BufferedReader br = new BufferedReader(fr);
				try {
					txtString = br.readLine();
				} finally {
					br.close();
				}
			} else {
				txtString = "";
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	
		// Gives "" when the file is absent or reading fails, and null when the file exists but is
		// empty, since readLine returns null at end of stream.
		return txtString;
	}
	
	/**
	 * ファイルが存在するかどうかチェック。
	 */
    public static boolean isFileExist(String path) throws IOException {
        File file = new File(path);
        return file.exists();
    }
    
	/**
	 * byte配列により、SDカードにファイルを作成する。
	 */
	public static File write2SDFromBytes(String path, byte[] datas) throws IOException {
		File file = createAbsFile(path);
		// Opened without append, so any existing content is replaced.
		OutputStream output = new FileOutputStream(file);
		try {
			output.write(datas);
			output.flush();
		} finally {
			output.close();
		}
		return file;
	}
    /**
     * ファイルを作成する。
     */
	public static File createAbsFile(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			// The parent is the text before the last slash; for example, "/a/CroPro/x" gives
			// "/a/CroPro". A path with no slash makes substring throw.
			creatSDDir(path.substring(0, path.lastIndexOf("/")));
		}
		file.createNewFile();
		return file;
	}

    /**
     * ディレクトリを作成する。
     */
	public static File creatSDDir(String dirName) throws IOException {
		File dir = new File(dirName);
		dir.mkdirs();
		return dir;
	}
}
