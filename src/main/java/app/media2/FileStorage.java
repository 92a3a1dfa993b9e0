package app.media2;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.security.videovault.application.VideoVaultApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import model.MediaItem;

/**
 * The app's folders and file operations. Visible content lives in Download/MagicalGate of the
 * chosen volume (pref "DownloadPath": 0 primary, 1 secondary); the vault lives in the app's own
 * files folder. Each root holds ".thumb" (thumbnails) and ".temp" (download parts).
 */
public class FileStorage {
    private final Context context;

    private FileStorage(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static FileStorage getInstance(Context context) {
        return new FileStorage(context);
    }

    public String getExternalAppDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MagicalGate").getAbsolutePath();
    }

    public boolean hasSecondaryStorage() {
        File[] dirs = context.getExternalFilesDirs(null);
        return dirs.length > 1 && dirs[1] != null;
    }

    /** Download/MagicalGate on the second volume; the primary one when there is none. */
    public String getSecondaryStoragePath() {
        if (!hasSecondaryStorage()) {
            return getExternalAppDir();
        }
        String path = context.getExternalFilesDirs(null)[1].getAbsolutePath();
        return path.substring(0, path.indexOf("/Android/")) + "/" + Environment.DIRECTORY_DOWNLOADS + "/MagicalGate";
    }

    /** The shared storage that holds both the download folder and the vaults (the app's external files). */
    public String getStoragePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent();
    }

    /** The folder of content outside any vault, on the volume chosen in the settings. */
    public String getDownloadDir() {
        if (PrefsHelper.getInt2(context, "MagicalGate", "DownloadPath", 0) == 1) {
            return getSecondaryStoragePath();
        }
        return getExternalAppDir();
    }

    /** The download folder of the open vault, or of the content outside vaults. */
    public String getDownloadDirectory(boolean inVault) {
        if (inVault) {
            return getPrivateVideoDir() + "/" + VideoVaultApplication.getInstance().getUrlFilter();
        }
        return getDownloadDir();
    }

    public String getPrivateVideoDir() {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return new File(root, "vault").getAbsolutePath();
    }

    /** Where a file moved into a vault goes. */
    public String getFilePath(String name, String vault) {
        File dir = new File(getPrivateVideoDir(), vault);
        ensureDirectory(dir);
        return new File(dir, name).getAbsolutePath();
    }

    public String getThumbPath(String name, boolean inVault) {
        File dir = new File(inVault ? getPrivateVideoDir() : getDownloadDir(), ".thumb");
        ensureDirectory(dir);
        return new File(dir, name).getAbsolutePath();
    }

    public String getTempPath(String hid, boolean inVault) {
        return (inVault ? getPrivateVideoDir() : getDownloadDir()) + "/.temp/" + hid;
    }

    /** A file of a download's temp folder; its parent folders are made. */
    public String getTempFilePath(String hid, String name, boolean inVault) {
        File file = new File(getTempPath(hid, inVault), name);
        ensureDirectory(file.getParentFile());
        return file.getAbsolutePath();
    }

    public void createDirectories() {
        ensureDirectory(new File(getDownloadDir(), ".thumb"));
        ensureDirectory(new File(getPrivateVideoDir(), ".thumb"));
        createTempDirs();
    }

    public void createTempDirs() {
        ensureDirectory(new File(getDownloadDir(), ".temp"));
        ensureDirectory(new File(getPrivateVideoDir(), ".temp"));
    }

    public void clearTempDirs() {
        deleteDirectory(new File(getDownloadDir(), ".temp"));
        deleteDirectory(new File(getPrivateVideoDir(), ".temp"));
    }

    public boolean ensureDirectory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public long getTotalCapacity() {
        return new File(getDownloadDir()).getTotalSpace();
    }

    public long getUsableCapacity() {
        return new File(getDownloadDir()).getUsableSpace();
    }

    /** The size of the app's own data folder (prefs, database, files). */
    public long getAppDataSize() {
        return getDirectorySize(new File(context.getApplicationInfo().dataDir));
    }

    public long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return dir.length();
        }
        for (File file : files) {
            size += file.isDirectory() ? getDirectorySize(file) : file.length();
        }
        return size;
    }

    public long getFileLength(String path) {
        return new File(path).length();
    }

    /** Moves a file or folder, replacing what is at the target; copies when renaming fails. */
    public boolean moveFile(File from, File to) throws IOException {
        ensureDirectory(to.getParentFile());
        if (to.isDirectory()) {
            deleteDirectory(to);
        } else {
            to.delete();
        }
        if (from.renameTo(to)) {
            return true;
        }
        if (from.isDirectory()) {
            ensureDirectory(to);
            File[] files = from.listFiles();
            if (files != null) {
                for (File file : files) {
                    moveFile(file, new File(to, file.getName()));
                }
            }
            return from.delete();
        }
        if (!writeStream(new FileInputStream(from), to)) {
            throw new IOException("cannot move " + from + " to " + to);
        }
        return from.delete();
    }

    public boolean moveDirectory(File from, File to) throws IOException {
        return moveFile(from, to);
    }

    public boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return dir.delete();
    }

    /** Removes an item's files: the file (the folder of an HLS item), its thumbnail and its MediaStore entry. */
    public void deleteMediaItem(Context context, MediaItem item) {
        if (item.getSubFilePaths() != null) {
            for (String path : item.getSubFilePaths()) {
                File file = new File(path);
                if (path.endsWith("/index.m3u8")) {
                    file = file.getParentFile();
                }
                deleteDirectory(file);
            }
        }
        if (!TextUtils.isEmpty(item.getThumbPath())) {
            new File(item.getThumbPath()).delete();
        }
        if (!TextUtils.isEmpty(item.getMediaUri())) {
            context.getContentResolver().delete(Uri.parse(item.getMediaUri()), null, null);
        }
    }

    /** Copies the stream into the file and closes both. */
    public boolean writeStream(InputStream in, File file) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Cuts the file down to the given length. */
    public void truncateFile(String path, long length) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            file.setLength(length);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The file path of a document uri ("primary:Download/a" or "<volume>:a") or a file uri. */
    public String getPathFromUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
        String relative = parts.length > 1 ? parts[1] : "";
        if ("primary".equalsIgnoreCase(parts[0])) {
            return new File(Environment.getExternalStorageDirectory(), relative).getAbsolutePath();
        }
        return new File("/storage/" + parts[0], relative).getAbsolutePath();
    }

    /** Replaces the characters a file name cannot hold with "_". */
    public String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }

    public boolean hasExtension(String name, String extension) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * "video", "audio" or "image" for media files, the HLS MIME string for m3u8, the MIME type of
     * documents, "" for anything else.
     */
    public String getMediaTypeFromName(String name) {
        String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp4": case "m4v": case "mov": case "3gp": case "mkv": case "avi": case "webm": case "flv": case "wmv": case "ts":
                return "video";
            case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "flac":
                return "audio";
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "image";
            case "m3u8":
                return "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl";
            case "pdf":
                return "application/pdf";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "rtf":
                return "application/rtf";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt":
                return "application/vnd.ms-powerpoint";
            case "pptx":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "txt":
                return "text/plain";
            default:
                return "";
        }
    }

    public String getMediaType(MediaItem item) {
        return getMediaTypeFromName(item.getSubFilePaths().get(0));
    }

    /**
     * The type code of a type string (or, when type is an existing file, of the name in path):
     * 0 video/audio, 1 spreadsheet, 2 word, 3 pdf, 4 image, 5 presentation, 6 text, 7 unsupported,
     * -1 when type is empty.
     */
    public int getTypeCode(String path, String type) {
        if (!TextUtils.isEmpty(type) && new File(type).exists()) {
            type = getMediaTypeFromName(path);
        }
        return typeCode(type);
    }

    /** The type code of a file name, or of a type string when the name has no known extension. */
    public int getFileTypeCode(String path) {
        String type = getMediaTypeFromName(path);
        return typeCode(TextUtils.isEmpty(type) ? path : type);
    }

    private int typeCode(String type) {
        if (TextUtils.isEmpty(type)) {
            return -1;
        } else if (type.contains("pdf")) {
            return 3;
        } else if (type.contains("msword") || type.contains("wordprocessingml.document") || type.contains("application/rtf")) {
            return 2;
        } else if (type.contains("excel") || type.contains("spreadsheetml.sheet")) {
            return 1;
        } else if (type.contains("ms-powerpoint") || type.contains("presentationml.presentation")) {
            return 5;
        } else if (type.contains("text")) {
            return 6;
        } else if (type.contains("image")) {
            return 4;
        } else if (type.contains("video") || type.contains("audio")) {
            return 0;
        }
        return 7;
    }
}
