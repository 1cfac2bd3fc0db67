package com.belrorio.texttemplates.util;

import android.content.Context;

import com.belrorio.texttemplates.dao.DBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the database file to one file in the app's own storage and restores it from there.
 */
public class BackupHelper {

	public static final String BACKUP_FILE_NAME = DBHelper.DATABASE_NAME + ".backup";

	/**
	 * Set by a restore; the groups screen then reopens its DAOs and reloads its list.
	 */
	public static boolean dataChanged;

	public static File getBackupFile(Context context) {
		return new File(context.getFilesDir(), BACKUP_FILE_NAME);
	}

	/**
	 * Copies the database file to the backup file.
	 * @return True when the copy was written
	 */
	public static boolean backup(Context context) {
		try {
			copy(context.getDatabasePath(DBHelper.DATABASE_NAME), getBackupFile(context));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the backup file over the database, unless it is missing or not a valid database.
	 * @return True when the database was replaced
	 */
	public static boolean restore(Context context) {
		File backup = getBackupFile(context);
		if (!backup.isFile() || !DBHelper.checkDbIsValid(backup)) {
			return false;
		}
		try {
			copy(backup, context.getDatabasePath(DBHelper.DATABASE_NAME));
			dataChanged = true;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}
}
