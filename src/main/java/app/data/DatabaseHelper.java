/*
 * Creates and upgrades a SQLite database at schema version 3, and can delete and rebuild it when
 * an upgrade fails. onCreate and onUpgrade both hand off to migrate, which applies cumulative
 * steps in order: base tables, then version 2 columns and vault folder moves, then version 3
 * columns. The overridden getWritableDatabase and onUpgrade share the recreateOnFailure flag: the
 * parent's open call runs onUpgrade, which sets the flag, so a later failure is known to have
 * happened during an upgrade.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;

import app.media2.FileStorage;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used to reach FileStorage during migration and to find the database file for deletion.
	 */
	private final Context context;
	private final String databaseName;
	/**
	 * Set only by onUpgrade and reset at the start of each getWritableDatabase call.
	 */
	private boolean recreateOnFailure;

	DatabaseHelper(Context context, String name) {
		// The version 3 given here must match the only newVersion that migrate accepts.
		super(context, name, null, 3);
		this.context = context;
		this.databaseName = name;
	}

	/**
	 * Each block runs when oldVersion is below its number, so steps add up: oldVersion 0 runs all
	 * three blocks and oldVersion 1 runs the blocks for 2 and 3. Any newVersion other than 3, or a
	 * downgrade, throws IllegalArgumentException.
	 */
	private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion != 3) {
			throw new IllegalArgumentException();
		}
		if (oldVersion > newVersion) {
			throw new IllegalArgumentException();
		}


		// Tables are dropped first so that a fresh create starts with no leftover tables of the
		// same names.
		if (oldVersion < 1) {
			//drop exist tables
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS streamurl");
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS playlist");
			db.execSQL("DROP TABLE IF EXISTS vault");
			db.execSQL("DROP TABLE IF EXISTS downloadinggroup");
			db.execSQL("DROP TABLE IF EXISTS downloadingitem");
			db.execSQL("DROP TABLE IF EXISTS unsupportsites");
			db.execSQL("DROP TABLE IF EXISTS payment");


			//create new tables
			db.execSQL("CREATE TABLE history("
					+ "id INTEGER PRIMARY KEY,"
					+ "hid TEXT,"
					+ "faviconPath TEXT,"
					+ "siteName TEXT,"
					+ "title TEXT,"
					+ "type INTEGER DEFAULT 1,"
					+ "url TEXT,"
					+ "visitCount INTEGER DEFAULT 1,"
					+ "visitDate DATETIME DEFAULT CURRENT_TIMESTAMP,"
					+ "vault TEXT DEFAULT ''"
					+ ")");

			db.execSQL("CREATE TABLE streamurl("
					+ "id INTEGER PRIMARY KEY,"
					+ "hid TEXT,"
					+ "faviconPath TEXT,"
					+ "siteName TEXT,"
					+ "title TEXT,"
					+ "type INTEGER DEFAULT 1,"
					+ "url TEXT,"
					+ "visitCount INTEGER DEFAULT 1,"
					+ "visitDate DATETIME DEFAULT CURRENT_TIMESTAMP"
					+ ")");

			db.execSQL("CREATE TABLE content("
					+ "id INTEGER PRIMARY KEY, "
					+ "hid TEXT, "
					+ "createdate DATETIME DEFAULT CURRENT_TIMESTAMP, "
					+ "duration INTEGER DEFAULT 0, "
					+ "filesize INTEGER, "
					+ "subfilepaths TEXT, "
					+ "playbacktime INTEGER, "
					+ "isnew INTEGER DEFAULT 0, "
					+ "playlists TEXT, "
					+ "subcontentcount INTEGER DEFAULT 0, "
					+ "thumbpath TEXT, "
					+ "title TEXT, "
					+ "videoheight INTEGER, "
					+ "videowidth INTEGER, "
					+ "weburl TEXT, "
					+ "vault TEXT DEFAULT ''"
					+ ")");

			db.execSQL("CREATE TABLE playlist("
					+ "id INTEGER PRIMARY KEY, "
					+ "hid TEXT,"
					+ "orderno INTEGER, "
					+ "editdisable INTEGER, "
					+ "name TEXT, "
					+ "createdate DATETIME DEFAULT CURRENT_TIMESTAMP, "
					+ "contentcount INTEGER DEFAULT 0, "
					+ "contenthids TEXT, "
					+ "vault TEXT"
					+ ")");

			db.execSQL("CREATE TABLE vault("
					+ "id INTEGER PRIMARY KEY, "
					+ "hid TEXT,"
					+ "name TEXT, "
					+ "contentcount INTEGER DEFAULT 0, "
					+ "contenthids TEXT, "
					+ "contentsubhids TEXT"
					+ ")");

			db.execSQL("CREATE TABLE downloadinggroup("
					+ "id INTEGER PRIMARY KEY, "
					+ "hid TEXT, "
					+ "title TEXT, "
					+ "createDate DATETIME DEFAULT CURRENT_TIMESTAMP, "
					+ "contentSize INTEGER, "
					+ "contentType TEXT, "
					+ "downloadProgress FLOAT, "
					+ "downloadStatus INTEGER, "
					+ "thumbnailPath TEXT, "
					+ "webURL TEXT, "
					+ "contentURLs TEXT, "
					+ "priority INTEGER, "
					+ "vault TEXT"
					+ ")");


			db.execSQL("CREATE TABLE downloadingitem("
					+ "id INTEGER PRIMARY KEY, "
					+ "hid TEXT, "
					+ "groupHid TEXT, "
					+ "title TEXT, "
					+ "extension TEXT, "
					+ "contentSize INTEGER, "
					+ "fileURL TEXT, "
					+ "subSequentInfo TEXT, "
					+ "thumbURL TEXT, "
					+ "destFilePath TEXT, "
					+ "destThumbPath TEXT, "
					+ "tmpDownloadPath TEXT, "
					+ "contentType TEXT, "
					+ "duration INTEGER, "
					+ "sequence INTEGER, "
					+ "status INTEGER, "
					+ "downloadProgress FLOAT"
					+ ")");

			db.execSQL("CREATE TABLE unsupportsites("
					+ "id INTEGER PRIMARY KEY,"
					+ "domains TEXT,"
					+ "version INTEGER"
					+ ")");

			db.execSQL("CREATE TABLE payment("
					+ "id INTEGER PRIMARY KEY,"
					+ "inapp_date TEXT,"
					+ "inapp_identifier TEXT,"
					+ "inapp_receipt TEXT,"
					+ "hid TEXT,"
					+ "check_sum TEXT"
					+ ")");
		}

		// New columns have no default, so each ALTER is followed by an UPDATE that gives existing
		// rows a value instead of NULL.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE content ADD COLUMN isfolder INTEGER;");
			db.execSQL("UPDATE content SET isfolder = 0;");
			db.execSQL("ALTER TABLE content ADD COLUMN containfilepaths TEXT;");
			db.execSQL("UPDATE content SET containfilepaths = '';");

			db.execSQL("ALTER TABLE downloadinggroup ADD COLUMN headers TEXT;");
			db.execSQL("UPDATE downloadinggroup SET headers = '';");

			db.execSQL("ALTER TABLE content ADD COLUMN parentfolder TEXT;");
			// Rows whose subfilepaths contain a storage path get that path as parentfolder. The
			// external app dir update runs second, so a row matching both paths ends up with that
			// one.
			db.execSQL("UPDATE content SET parentfolder = '" + FileStorage.getInstance(context).getSecondaryStoragePath() + "' WHERE subfilepaths LIKE '%" + FileStorage.getInstance(context).getSecondaryStoragePath() + "%';");
			db.execSQL("UPDATE content SET parentfolder = '" + FileStorage.getInstance(context).getExternalAppDir() + "' WHERE subfilepaths LIKE '%" + FileStorage.getInstance(context).getExternalAppDir() + "%';");

			// move each vault's files into a subfolder named after the vault
			Cursor cursor = db.rawQuery("SELECT name FROM vault", null);
			// An empty vault table skips the loop. The cursor is still closed below.
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					final int nameColIndex = cursor.getColumnIndex("name");
					do {
						String name = cursor.getString(nameColIndex);
						db.execSQL("UPDATE content SET parentfolder = ? WHERE vault = ?;", new Object[]{FileStorage.getInstance(context).getPrivateVideoDir() + "/" + name, name});
						// Picks up the rows just updated by the previous statement, which means
						// every content row of this vault.
						Cursor subCursor = db.rawQuery("SELECT * FROM content WHERE vault = ? AND parentfolder = ?", new String[]{name, FileStorage.getInstance(context).getPrivateVideoDir() + "/" + name});

						String folderPath = FileStorage.getInstance(context).getPrivateVideoDir() + "/" + name;
						File folder = new File(folderPath);
						FileStorage.getInstance(context).ensureDirectory(folder);

						if (subCursor.moveToFirst()) {
							final int subfilepathsColIndex = subCursor.getColumnIndex("subfilepaths");
							do {
								String subfilepaths = subCursor.getString(subfilepathsColIndex);
								if (!TextUtils.isEmpty(subfilepaths)) {
									// subfilepaths joins paths with "####"; each one is moved.
									for (String originPath : subfilepaths.split("####")) {
									// For example, with private dir "/p" and vault "A", "/p/x.mp4"
									// becomes "/p/A/x.mp4".
									String newPath = originPath.replace(FileStorage.getInstance(context).getPrivateVideoDir(), FileStorage.getInstance(context).getPrivateVideoDir() + "/" + name);

									// A failed move is only logged, and the loop goes on to the
									// next path.
									try {
										FileStorage.getInstance(context).moveFile(new File(originPath), new File(newPath));
									} catch (Exception e) {
										e.printStackTrace();
									}
									}
								}
							}
							while (subCursor.moveToNext());
						}

						subCursor.close();

						// Done after the moves because the loop above reads the old paths. The SQL
						// REPLACE applies the same prefix change as the Java replace, so stored
						// paths match the new file locations.
						db.execSQL("UPDATE content SET subfilepaths = REPLACE(subfilepaths, ?, ?) WHERE vault = ?", new Object[]{FileStorage.getInstance(context).getPrivateVideoDir(), FileStorage.getInstance(context).getPrivateVideoDir() + "/" + name, name});


					} while (cursor.moveToNext());
				}
			}
			cursor.close();



		}

		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE content ADD COLUMN mediauri TEXT;");
			db.execSQL("UPDATE content SET mediauri = '';");
		}

	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		recreateOnFailure = false;

		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase();
		} catch (Exception e) {
			if (!recreateOnFailure) {
				return null;
			}
		}

		// recreateOnFailure must be true on an upgrade.
		if (db == null && recreateOnFailure) {
			final File database = context.getDatabasePath(databaseName);
			database.delete();

			// This retry is not wrapped in try, so a second failure propagates to the caller.
			db = super.getWritableDatabase();
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database runs every migration step from version 0.
		migrate(db, 0, 3);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Set before migrating so that any exception thrown by migrate leads to deletion and
		// recreation.
		recreateOnFailure = true;
		migrate(db, oldVersion, newVersion);
	}
}
