/*
 * A test content provider that plays both the media store and the external-storage documents
 * provider, backed by real files under the external storage directory. install registers one
 * instance under each authority and clears the static file list, whose 1-based positions are the
 * media ids that both instances share. Document ids are "primary:" plus the path relative to
 * storage, while media ids are looked up in that list; file(Uri) picks the mapping by authority,
 * and openFile, delete and query go through it. insert creates Downloads files, call turns a
 * document into its media URI, and openTypedAssetFile serves a made-up thumbnail when a size is
 * asked for.
 */
package com.security.videovault.activity.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's shared storage as the system's providers show it to the app (test side): the media
 * store ("media": Downloads inserts, media rows, thumbnails, get_media_uri) and the external
 * storage documents of the files and folder trees the user picks. The files are real files under
 * Environment.getExternalStorageDirectory(); a media id is a file's place in the list of files
 * seen.
 */
public class DeviceStorage extends ContentProvider {

    static final String DOCUMENTS = "com.android.externalstorage.documents";
    /**
     * Static, so ids issued through either authority resolve in both; entries are never removed,
     * not even by delete, so an id keeps pointing at its file.
     */
    private static final List<File> files = new ArrayList<>();

    /** The system's providers of this test's device. */
    static void install() {
        // Cleared so that ids start at 1 again in every test.
        files.clear();
        for (String authority : new String[]{MediaStore.AUTHORITY, DOCUMENTS}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            Robolectric.buildContentProvider(DeviceStorage.class).create(info);
        }
    }

    private static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    private static String documentId(File file) {
        // The file must lie under storage; for example, storage /sd and file /sd/Movies/a.mp4 give
        // primary:Movies/a.mp4.
        return "primary:" + file.getAbsolutePath().substring(storage().getAbsolutePath().length() + 1);
    }

    private static File documentFile(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // Keeps everything after the first colon, which reverses documentId.
        return new File(storage(), id.substring(id.indexOf(':') + 1));
    }

    /** What the document picker hands back for a file the user picks. */
    static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(DOCUMENTS, documentId(file));
    }

    /** What the folder picker hands back for a folder the user picks. */
    static Uri tree(File dir) {
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, documentId(dir));
    }

    private static long mediaId(File file) {
        // Files are compared by path, so the same path always gets the same id; the first file
        // seen gets 1.
        if (!files.contains(file)) {
            files.add(file);
        }
        return files.indexOf(file) + 1;
    }

    private static File mediaFile(Uri uri) {
        // The id minus one indexes the list; an id never issued throws IndexOutOfBoundsException.
        return files.get((int) ContentUris.parseId(uri) - 1);
    }

    private File file(Uri uri) {
        return DOCUMENTS.equals(uri.getAuthority()) ? documentFile(uri) : mediaFile(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A new Downloads entry: its file is made in RELATIVE_PATH under the name asked for. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The file is named by DISPLAY_NAME inside RELATIVE_PATH under storage.
        File file = new File(new File(storage(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        try {
            // A file that already exists is left as it is, and its URI is still returned; only an
            // IOException gives null.
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, mediaId(file));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports one row changed without touching anything.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 or 0, depending on whether the file was actually deleted.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A children listing writes values in the order id, name, MIME type, so the caller's
        // projection must have exactly those three columns; any entry that is not a directory is
        // reported as video/mp4.
        if (DOCUMENTS.equals(uri.getAuthority()) && uri.getPath().endsWith("/children")) {
            MatrixCursor children = new MatrixCursor(projection);
            for (File child : documentFile(uri).listFiles()) {
                children.addRow(new Object[]{documentId(child), child.getName(),
                        child.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "video/mp4"});
            }
            return children;
        }
        File file = file(uri);
        // With no projection, the row carries only name and size.
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Id, name, size, path and the date added (in seconds) come from the file; MIME type,
            // duration, width and height are fixed values, and any other column is null.
            switch (columns[i]) {
                case MediaStore.MediaColumns._ID:
                    row[i] = mediaId(file);
                    break;
                case MediaStore.MediaColumns.DISPLAY_NAME:
                    row[i] = file.getName();
                    break;
                case MediaStore.MediaColumns.SIZE:
                    row[i] = file.length();
                    break;
                case MediaStore.MediaColumns.DATA:
                    row[i] = file.getAbsolutePath();
                    break;
                case MediaStore.MediaColumns.DATE_ADDED:
                    row[i] = file.lastModified() / 1000;
                    break;
                case MediaStore.MediaColumns.MIME_TYPE:
                    row[i] = "video/mp4";
                    break;
                case MediaStore.MediaColumns.DURATION:
                    row[i] = 1000;
                    break;
                case MediaStore.MediaColumns.WIDTH:
                    row[i] = 64;
                    break;
                case MediaStore.MediaColumns.HEIGHT:
                    row[i] = 48;
                    break;
                default:
                    row[i] = null;
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    /** get_media_uri: the media row of a document. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Method and arg are ignored; the document in the "uri" extra is mapped to an
        // external_primary files URI, registering its file if it is new.
        Uri document = extras.getParcelable("uri");
        Bundle out = new Bundle();
        out.putParcelable("uri", ContentUris.withAppendedId(MediaStore.Files.getContentUri("external_primary"), mediaId(documentFile(document))));
        return out;
    }

    /** With a size asked for, the thumbnail the media store keeps for a video: a frame-sized image. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Without EXTRA_SIZE the request falls back to the default handling.
        if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE)) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        // One cache file is overwritten on every call, so each thumbnail is the same 64 by 48 blue
        // JPEG.
        File thumb = new File(getContext().getCacheDir(), "media-thumb.jpg");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The descriptor covers the whole file, from offset 0 to its length.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length());
    }
}
