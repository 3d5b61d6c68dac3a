/*
 * Holds two fixed paths on external storage, a root folder and an images folder inside it,
 * computed once when the class loads.
 */
package com.cybetec.activity;

import android.os.Environment;

public class FileUtil {

	public static final String FILE_ROOT = Environment
			.getExternalStorageDirectory().getPath() + "/knocking/";

	public static final String DATA_CACHE_ROOT = FILE_ROOT + "imgs/";

}
