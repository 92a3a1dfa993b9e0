package app.media2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

/**
 * Opening links and documents in other apps, and the storage permissions still to be asked for.
 * Document uris come from the FileProvider "<package>.provider".
 */
public class FileNameUtils {
    public static void openLink(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openTextFile(Context context, Uri uri) {
        openFile(context, uri, "text/plain");
    }

    public static void openPdf(Context context, Uri uri) {
        openFile(context, uri, "application/pdf");
    }

    public static void openDocument(Context context, Uri uri) {
        openFile(context, uri, "application/msword");
    }

    public static void openSpreadsheet(Context context, Uri uri) {
        openFile(context, uri, "application/vnd.ms-excel");
    }

    public static void openPresentation(Context context, Uri uri) {
        openFile(context, uri, "application/vnd.ms-powerpoint");
    }

    private static void openFile(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The media read permissions not granted yet, or null when all are. */
    public static ArrayList<String> getMediaPermissions(Context context) {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        return missingPermissions(context, permissions);
    }

    /**
     * The storage write permission when it is still needed and not granted (before Android 10;
     * later the app's folders need none), else null.
     */
    public static ArrayList<String> getStoragePermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        return missingPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    private static ArrayList<String> missingPermissions(Context context, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.isEmpty() ? null : missing;
    }
}
