/*
 * Static helpers for a media app: toasts, color, size and duration formatting, hashing, background
 * task launch, and system-setting and process queries. The main path is importNewFiles. It lists
 * one folder and drops entries already stored in MediaDatabase, comparing sanitized paths and m3u8
 * parent folders. It sorts what remains by modification time and passes each entry to importFile,
 * which renames it, builds a MediaItem with a thumbnail and type, and inserts a row. Both import
 * methods poll the caller's AsyncTask for cancellation. The duration formatter reads localized
 * strings through the VideoVaultApplication singleton, so the application must already exist.
 */
package app.media2;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import app.data.MediaDatabase;
import browser.BrowserUtils;
import browser.FaviconLoader;
import model.Bookmark;
import model.MediaItem;

import java.io.File;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Holds no instance state; the only field is the constant digit table used by toHex.
 */
public class AppUtils {
    /**
     * From M onward, writing this setting needs the write-settings grant; without it the method
     * returns with nothing changed. Before M the value is written directly. true is stored as 1
     * and false as 0.
     */
    public static void setAutoRotation(Context context, boolean enable) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
            }
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
        }
    }

    /**
     * Inflates a custom toast with the title and a thumbnail chosen by MIME type. An empty MIME
     * loads the path as an image. An HLS MIME with an empty path gets the generic video drawable.
     * The other tests are substring checks run in order, so the first match wins; for example
     * "audio/mpeg" stops at the "audio" test. Any MIME that matches none of them, such as video or
     * image types, loads the file path.
     */
    public static void showDownloadFinishToast(Context context, String title, String path, String mimeType, ThumbnailLoader thumbLoader) {
        // 获取LayoutInflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 使用LayoutInflater解析指定的布局XML文件
        View layout = inflater.inflate(R.layout.layout_download_finish_toast, null);
        // 根据资源ID查找文本框视图
        TextView txt = (TextView) layout.findViewById(R.id.tv_title);
        txt.setText(title);
        // 根据id查找图片视图
        ImageView img = (ImageView) layout.findViewById(R.id.iv_thumb);
        if (TextUtils.isEmpty(mimeType)) {
            thumbLoader.display(ImageDownloader.Scheme.FILE.wrap(path), img, false);
        } else if (BrowserUtils.isHlsMimeType(mimeType) && TextUtils.isEmpty(path)) {
            thumbLoader.display("drawable://" + R.drawable.img_video_thumbnail, img, false);
        } else if (mimeType.contains("pdf")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_pdf, img, false);
        } else if (mimeType.contains("audio")) {
            thumbLoader.display("drawable://" + R.drawable.img_audio_thumbnail, img, false);
        } else if (mimeType.contains("msword")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_doc, img, false);
        } else if (mimeType.contains("wordprocessingml.document")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_doc, img, false);
        } else if (mimeType.contains("application/rtf")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_doc, img, false);
        } else if (mimeType.contains("excel")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_xls, img, false);
        } else if (mimeType.contains("spreadsheetml.sheet")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_xls, img, false);
        } else if (mimeType.contains("ms-powerpoint")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_ppt, img, false);
        } else if (mimeType.contains("presentationml.presentation")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_ppt, img, false);
        } else if (mimeType.contains("text")) {
            thumbLoader.display("drawable://" + R.drawable.ic_file_txt, img, false);
        } else {
            thumbLoader.display(ImageDownloader.Scheme.FILE.wrap(path), img, false);
        }
        Toast toast = new Toast(context);
        // 居中显示，并向下偏移
        toast.setGravity(Gravity.CENTER, 0, 300);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     * The vertical offset is in pixels from the center; a negative value moves the toast up.
     */
    public static void showToastAtOffset(Context context, String info, int offset) {
        Toast toast = Toast.makeText(context, info,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, offset);
        toast.show();
    }

    /**
     * Whitespace-only text counts as blank, so both null and "   " return true.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static void openExternalLink(Context context, String url) {
        // The url ends with "target=_external"; remove it and the character before it first.
        if (url.endsWith("target=_external")) {
            url = url.substring(0, url.indexOf("target=_external") - 1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * Precondition: item has at least one sub-path. The first one is both the folder scanned and
     * the parent filter for the database query. The sort order comes from preferences and defaults
     * to 1.
     */
    public static void importNewFiles(Context context, AsyncTask task, MediaItem item, String _from) {
        int sort = PrefsHelper.getInt2(context, "MagicalGate", "sort", 1);
        MediaDatabase database = MediaDatabase.getInstance(context);
        // The existing rows for this folder are loaded once, so the duplicate check below scans
        // memory instead of running a query per file.
        ArrayList<MediaItem> contents = database.queryContents("", sort, VideoVaultApplication.getInstance().getUrlFilter(), item.getSubFilePaths().get(0));
        String path = item.getSubFilePaths().get(0);
        File folder = new File(path);
        File[] files = folder.listFiles();
        // 找出所有需要导入的文件
        ArrayList<File> importFiles = new ArrayList<File>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (task.isCancelled()) {
                    return;
                }
                // Entries that have vanished since the listing, or report zero length, are
                // skipped.
                if (file.exists() && file.length() > 0) {
                    String name = file.getName();
                    String src = file.getAbsolutePath();
                    String parent = file.getParent();
                    // The app's own working folders are never imported.
                    if (name.equals(".temp") || name.equals(".thumb")) {
                        continue;
                    }

                    // 重命名时做一个转换
                    String newName = FileStorage.getInstance(context).sanitizeFileName(name);
                    // Stored rows hold the sanitized path that importFile will produce, so the
                    // check compares against that path. A name that differs only in case keeps its
                    // original path.
                    if (!name.equalsIgnoreCase(newName)) {
                        src = parent + "/" + newName;
                    }

                    // 如果文件已经导入过了，则不再导入
                    boolean imported = false;
                    for (MediaItem mediaItem : contents) {
                        String tempString = mediaItem.getSubFilePaths().get(0);
                        if (tempString.equals(src)) {
                            imported = true;
                            break;
                        } else {
                            // An m3u8 row stores the playlist path inside its folder. Cutting at
                            // the last slash gives the folder, which matches a directory that was
                            // already imported as a stream. Example: ".../clip/index.m3u8" becomes
                            // ".../clip".
                            if (BrowserUtils.isM3u8Url(tempString)) {
                                String temp2 = tempString.substring(0, tempString.lastIndexOf("/"));
                                if (src.equals(temp2)) {
                                    imported = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!imported) {
                        importFiles.add(file);
                    }
                }
            }

            // 按修改时间排序
            File[] array = importFiles.toArray(new File[importFiles.size()]);
            Arrays.sort(array, (File file1, File file2) -> {
                return AppUtils.compareByLastModified(file1, file2);
            });
            for (File file : array) {
                if (task.isCancelled()) {
                    return;
                }
                // Checked again because files can be removed between the scan and this loop.
                if (file.exists() && file.length() > 0) {
                    importFile(context, file, task, _from);
                }
            }
        }
    }

    /**
     * The digits are upper case, so toHex and therefore md5 return upper-case hex.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'};

    /**
     * Each byte yields two characters, high nibble first. Masking with 0xf0 before the unsigned
     * shift keeps negative bytes from sign-extending into an out-of-range index. Example: byte -1
     * gives "FF" and byte 10 gives "0A".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            ret.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }

    /**
     * Imports one filesystem entry as a database row. If the sanitize or rename step throws, it
     * returns before any row is written. Exceptions in the build-and-insert stage are printed and
     * swallowed, so the caller never learns that an entry was skipped.
     */
    private static void importFile(Context context, File file, AsyncTask async, String _from) {
        if(context == null || file  == null || !file.exists()) {
            return;
        }
        String name = file.getName();
        String src = file.getAbsolutePath();
        String parent = file.getParent();
        if (name.equals(".temp") || name.equals(".thumb")) {
            return;
        }

        // 重命名时做一个转换
        String newName = null;

        try {
            newName = FileStorage.getInstance(context).sanitizeFileName(name);
            // After a rename, the media scanner is told about the new path so system media indexes
            // list the file under its new name.
            if (!name.equalsIgnoreCase(newName)) {
                File newFile = new File(parent, newName);
                FileStorage.getInstance(context).moveFile(file, newFile);

                src = parent + "/" + newName;
                // 通知SD卡已经更新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.parse("file://" + src));
                context.sendBroadcast(intent);
            } else {
                // newName falls back to the original name so that the later extension checks and
                // the title use it.
                newName = name;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        // 是否是m3u8文件夹类型
        boolean is_m3u8 = false;
        boolean is_single_file = false;
        float durationOfM3u8 = 0f;
        // A directory counts as m3u8 only when it directly contains "index.m3u8". Any other
        // directory becomes a plain folder entry through is_single_file. Regular files leave both
        // flags false. If parsing the playlist duration fails, the duration stays 0.
        if (file.isDirectory()){
            if (file.listFiles().length > 0) {
                File[] files = file.listFiles();
                for (File file1 : files) {
                    if (file1.getName().equals("index.m3u8")) {
                        is_m3u8 = true;
                        try {
                            durationOfM3u8  = PlaylistFiles.totalDuration(file1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            is_single_file = !is_m3u8;
        }

        // The generated id serves as both the thumbnail file's base name and the item's hid, which
        // links the two.
        String date = MediaDatabase.getInstance(context).generateId();

        try {
            MediaItem newItem;
            // 如果是m3u8文件夹则生成封面，并且修改路径为m3u8文件路径
            if (is_m3u8) {
                File[] files = file.listFiles();
                newItem = new MediaItem();
                newItem.setDuration(durationOfM3u8);
                long size = 0;
                // The size adds up segment files only; the playlist, the key file and
                // subdirectories are left out.
                for (File file1 : files) {
                    if (file1.getName().equals("index.m3u8")) {
                        continue;
                    } else if (file1.getName().equals("index.key")) {
                        continue;
                    } else if (file1.isDirectory()) {
                        continue;
                    }
                    size += file1.length();

                    // Every matching segment is decoded and saved to the same id-based path, so
                    // when several match, the last one saved is the cover.
                    if (file1.getAbsolutePath().contains("0000")) {
                        // 创建封面图
                        Bitmap temp = ImageUtils.createVideoThumbnail(file1.getAbsolutePath());
                        if (temp != null) {
                            String imagePath = FileStorage.getInstance(context).getThumbPath(date + ".jpg", false);
                            ImageUtils.saveBitmap(temp, false, false, false, imagePath, context);
                            newItem.setThumbPath(imagePath);
                            if (!temp.isRecycled()) {
                                temp.recycle();
                            }
                        } else {
                            newItem.setThumbPath("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
                        }
                    }
                }
                newItem.setFileSize(size);
                // 生成m3u8索引文件路径
                ArrayList<String> paths = new ArrayList<String>();
                // The stored path points at the playlist inside the folder; importNewFiles strips
                // it back to the folder when checking for duplicates.
                paths.add(src + "/index.m3u8");
                newItem.setSubFilePaths(paths);
                // Without a cover, the m3u8 MIME stands as the thumbnail
                if (newItem.getThumbPath() == null) {
                    newItem.setThumbPath("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
                }
            } else {
                // 视频类型生成封面
                if (FileStorage.getInstance(context).hasExtension(newName, ".mp4")) {
                    newItem = MediaStoreUtils.createVideoThumbnail(context, src, date, false);
                    newItem.setIsFolder(0);
                }
                // 图片类型生成封面
                else if (FileStorage.getInstance(context).hasExtension(newName, ".jpg") ||
                        FileStorage.getInstance(context).hasExtension(newName, ".png"))
                {
                    newItem = new MediaItem();
                    newItem.setThumbPath(ImageUtils.compressAndSaveImage(date, src, 2, 100));
                    newItem.setIsFolder(0);
                } else {
                    // mp3 uses the same thumbnail creator as mp4, but here the folder flag and
                    // type are set by the code below. Any other extension starts as an empty item.
                    if (FileStorage.getInstance(context).hasExtension(newName, ".mp3")) {
                        newItem = MediaStoreUtils.createVideoThumbnail(context, src, date, false);
                    } else {
                        newItem = new MediaItem();
                    }

                    // 获取文件MIME类型
                    String mimeType = FileStorage.getInstance(context).getMediaTypeFromName(newName);
                    // is_single_file is true only for directories without a playlist. Those get
                    // the type "directory" and folder flag 1, whatever MIME their name suggests.
                    if (is_single_file) {
                        // 给文件夹类型赋一个特殊的MIME
                        mimeType = "directory";
                        newItem.setIsFolder(1);
                    } else {
                        newItem.setIsFolder(0);
                    }
                    // 设置类型
                    if (!TextUtils.isEmpty(mimeType)) {
                        newItem.setThumbPath(mimeType);
                        newItem.setThumbPath(mimeType);
                    } else {
                        return;
                    }
                }
                // 如果不是文件夹，不保留扩展名
                if (newItem.getIsFolder() != 1) {
                    newName = newName.substring(0, newName.lastIndexOf("."));
                }
                // 设置路径
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(src);
                newItem.setSubFilePaths(paths);
            }
            // 设置显示名称
            newName = MediaDatabase.getInstance(context).makeUniqueTitle(0, parent, newName);
            newItem.setTitle(newName);

            // 当前所在文件夹
            newItem.setParentFolder(parent);
            // 设置唯一id
            newItem.setHid(date);

            newItem.setIsNew(1);

            // 记录导入方式
            newItem.setImportFrom(_from);

            // 获取文件修改时间
            String edit = TimeFormatter.format(13, new Date(file.lastModified()));

            // This is the last cancellation check. Once past it, the insert runs even if cancel
            // arrives during the write.
            if (async.isCancelled()) {
                return;
            }
            // 生成数据库记录
            MediaDatabase.getInstance(context).insertContentWithDate(newItem, edit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the given color to a String of the form #AARRGGBB.
     *
     * @param argb Color
     * @return string consisting of 8-digit ARGB-hex-representation
     */
    public static String argbToHex(int argb) {
        // Each channel is left-padded to two lower-case hex digits. Example: 0xFF0A0000 gives
        // "#ff0a0000", where red 0x0A becomes "0a".
        String a = Integer.toHexString(Color.alpha(argb));
        String r = Integer.toHexString(Color.red(argb));
        String g = Integer.toHexString(Color.green(argb));
        String b = Integer.toHexString(Color.blue(argb));

        return "#"
                + (a.length() == 1 ? "0" + a : a)
                + (r.length() == 1 ? "0" + r : r)
                + (g.length() == 1 ? "0" + g : g)
                + (b.length() == 1 ? "0" + b : b);
    }

    /**
     * Converts the given {@code String} representation of the color to the {@code
     * int}, that represents the given color. A missing leading '#' is added.
     *
     * @param colorString String consisting of a hex color representation
     * @return Corresponding color
     * @throws IllegalArgumentException If {@code colorString} is not a valid color
     */
    public static int hexToColor(String colorString) throws IllegalArgumentException {
        int color = 0;
        // Example: "FF0000" becomes "#FF0000" before parsing. A bad string raises
        // IllegalArgumentException, which the catch rethrows unchanged.
        if (!colorString.startsWith("#")) {
            colorString = "#" + colorString;
        }

        try {
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            throw e;
        }

        return color;
    }

    /**
     * Converts the given color to a String, that represents the given color.
     * The string representation is a 6-digit RGB-hex-representation, beginning
     * with the character '#'.
     *
     * @return string consisting of 6-digit RGB-hex-representation
     */
    public static String colorToRgbHex(int argb) {
        // Alpha is dropped. Example: 0x80FF8000 gives "#ff8000".
        String r = Integer.toHexString(Color.red(argb));
        String g = Integer.toHexString(Color.green(argb));
        String b = Integer.toHexString(Color.blue(argb));

        return "#"
                + (r.length() == 1 ? "0" + r : r)
                + (g.length() == 1 ? "0" + g : g)
                + (b.length() == 1 ? "0" + b : b);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. Example: 10 dp at density 2.75
     * gives 27.5 + 0.5, which truncates to 28.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5f);
        return px;
    }

    /** 异步任务队列启动 */
    @SafeVarargs
    public static <T> void executeAsync(AsyncTask<T, ?, ?> task, T... params) {
        // Runs on the shared parallel pool instead of the default serial executor. If the call
        // throws, for example because the task was already started, the task is cancelled and the
        // exception is not passed on.
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (Exception e) {
            task.cancel(true);
        }
    }

    /**
     * The execution id is passed as the first constructor argument. The other two overloads differ
     * only in taking one command string or an argument array. All three start on the parallel
     * pool.
     */
    public static void executeFfmpegWithId(int executionId, com.arthenica.mobileffmpeg.b_2 h, String command) {
        new com.arthenica.mobileffmpeg.a_2(executionId, command, h).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void executeFfmpeg(com.arthenica.mobileffmpeg.b_2 h, String command) {
        new com.arthenica.mobileffmpeg.a_2(command, h).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void executeFfmpeg(com.arthenica.mobileffmpeg.b_2 h, String[] arguments) {
        new com.arthenica.mobileffmpeg.a_2(arguments, h).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calculates the MD5 hash of a string as an upper-case hex string.
     */
    public static String md5(String _str) {
        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on it.
        // If MD5 is unavailable, the method returns an empty string.
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(_str.getBytes());
            return AppUtils.toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     *	 返回以逗号分隔的字符串
     *
     * @param numbers	 数字集合
     * @return		以逗号分隔的字符串
     */
    public static String joinIntegers(ArrayList<Integer> numbers) {
        // A comma is appended after every number, then the last one is cut off. Example: [1, 2, 3]
        // gives "1,2,3". A null or empty list gives "".
        StringBuilder result = new StringBuilder();
        if (numbers != null && numbers.size() > 0) {
            for (int i = 0; i < numbers.size(); i++) {
                result.append(numbers.get(i));
                result.append(",");
            }
            result = new StringBuilder(result.substring(0, result.length()-1));
        }
        return result.toString();
    }

    public static int getDialogWidth(Context context) {
        // The resource value is a percentage of screen width. Example: width 1080 and ratio 80
        // give 864. Integer division truncates any remainder.
        int sizeType = context.getResources().getInteger(R.integer.dialog_size_ratio_from_screen);
        return ImageUtils.getScreenSize(context)[0] * sizeType / 100;
    }

    public static int getFolderIcon(File[] _files)
    {
        // Only the first regular file in array order decides the icon, and directories are
        // skipped. Suffix checks are case-sensitive, so ".MP4" gets the documents icon. With no
        // regular file the result is also the documents icon.
        for (File file : _files) {
            if (file.isFile()) {
                if (file.getAbsolutePath().endsWith(".mp4")) {
                    return R.drawable.ic_video_folder;
                } else if (file.getAbsolutePath().endsWith(".mp3")) {
                    return R.drawable.ic_music_folder;
                } else if (file.getAbsolutePath().endsWith(".jpg") || file.getAbsolutePath().endsWith(".png")) {
                    return R.drawable.ic_pictures_folder;
                } else {
                    return R.drawable.ic_documents_folder;
                }
            }
        }
        return R.drawable.ic_documents_folder;
    }

    /**
     *	 * 将秒数转化为xx天xx小时xx分钟xx秒的字符串
     *
     * @param seconds	秒数
     * @param extend	 是否使用扩展格式
     * @return			时间段字符串
     */
    public static String formatDuration(long seconds, boolean extend) {

        // Zero or negative input returns "". Parts equal to zero are omitted, and a count of 1
        // uses the singular label. Example: 3725 splits into 0 days, 1 hour, 2 minutes and 5
        // seconds, so the result has three parts.
        if (seconds <= 0)
            return "";
        StringBuilder sbBuilder = new StringBuilder();
        ArrayList<String> list = new ArrayList<String>();
        long days = seconds / (60 * 60 * 24);
        long hours = (seconds % (60 * 60 * 24)) / (60 * 60);
        long minutes = (seconds % (60 * 60)) / 60;
        long second = seconds % 60;
        if (days > 0) {
            if (days == 1) {
                list.add(VideoVaultApplication.getInstance().getString(R.string.label_one_day));
            } else {
                list.add(String.format(VideoVaultApplication.getInstance().getString(R.string.label_some_days), days));
            }
        }

        if (hours > 0) {
            if (hours == 1) {
                list.add(VideoVaultApplication.getInstance().getString(R.string.label_one_hour));
            } else {
                list.add(String.format(VideoVaultApplication.getInstance().getString(R.string.label_some_hours), hours));
            }
        }

        if (minutes > 0) {
            if (minutes == 1) {
                list.add(VideoVaultApplication.getInstance().getString(R.string.label_one_minute));
            } else {
                list.add(String.format(VideoVaultApplication.getInstance().getString(R.string.label_some_minutes), minutes));
            }
        }

        if (second > 0) {
            if (second == 1) {
                list.add(VideoVaultApplication.getInstance().getString(R.string.label_one_second));
            } else {
                list.add(String.format(VideoVaultApplication.getInstance().getString(R.string.label_some_seconds), second));
            }
        }

        // Parts are joined with no separator, so any spacing must come from the string resources.
        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            sbBuilder.append(value);
        }

        // In the extended form, the joined text is passed as the argument of the label_day_extend
        // format.
        if (extend) {
            return String.format(VideoVaultApplication.getInstance().getString(R.string.label_day_extend), sbBuilder.toString());
        } else {
            return sbBuilder.toString();
        }
    }

    /**
     *	 加载书签icon
     *
     * @param context			上下文
     * @param iv				显示Icon的视图
     * @param item			书签Item
     * @param defaultIcon	默认Icon
     * @param mHandler		Handler
     */
    public static void loadFavicon(Context context, ImageView iv, Bookmark item, Bitmap defaultIcon, Handler mHandler) {

        try {
            // First it fetches the host's favicon.ico over http on the parallel pool. If the host
            // cannot be parsed from the bookmark URL, it queries an online favicon lookup with the
            // full URL instead, and that fallback runs through execute() on the default serial
            // executor.
            AppUtils.executeAsync(new FaviconLoader(context, iv, item, defaultIcon, mHandler), "http://" + BrowserUtils.getHostName(item.getUrl()) + "/favicon.ico");
        } catch (URISyntaxException e) {
            new FaviconLoader(context, iv, item, defaultIcon, mHandler).execute("https://www.google.com/s2/favicons?domain_url=" + item.getUrl());
            e.printStackTrace();
        }
    }

    /**
     * Draws again until it hits an unused value, so each of 0..max-1 appears exactly once. Draws
     * slow down as the set fills. max 0 returns an empty list, and a negative max throws when the
     * array is created.
     */
    private static ArrayList<Integer> randomPermutation(int max) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        Random random = new Random();
        boolean[] is = new boolean[max];
        for (int i = 0; i < max; i++) {
            int id = random.nextInt(max);
            while (is[id]) {
                id = random.nextInt(max);
            }
            is[id] = true;
            result.add(id);
        }
        return result;
    }

    /**
     *	 随机排列
     *
     * @param max				范围
     * @param firstItemId		第一位选项
     * @return					随机排列后的数组
     */
    public static ArrayList<Integer> randomPermutationStartingWith(int max, int firstItemId) {
        // The comparison unboxes the Integer, so it tests values, not identity. The first
        // occurrence of firstItemId is removed and then placed at the front. A firstItemId outside
        // 0..max-1 removes nothing, so the result has max+1 entries.
        ArrayList<Integer> origList = randomPermutation(max);
        for (int i = 0; i < origList.size(); i++) {
            if (origList.get(i) == firstItemId) {
                origList.remove(i);
                break;
            }
        }
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.add(firstItemId);
        result.addAll(origList);
        return result;
    }

    /**
     *	 获取指定Value在数组中的位置
     *
     * @param list	数组
     * @param value	指定value
     * @return		返回position
     */
    public static int indexOfValue(ArrayList<Integer> list, int value) {
        // Returns 0 for a null or empty list, a negative value, or no match, the same result as a
        // match at index 0. When the value repeats, the first match wins.
        int position = 0;
        if (list != null && list.size() > 0 && value >= 0) {
            for (int i = 0; i < list.size(); i++) {
                if (value == list.get(i)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     *	 获取userAgent名称
     *
     * @param context		上下文
     * @param agentID		userAgentID
     * @return				userAgent字符串
     */
    public static String getUserAgentName(Context context, int agentID) {
        // IDs 1 to 4 map to named labels; 0 and any other value give the default label.
        switch (agentID) {
            case 1:
                return context.getString(R.string.label_setting_user_agent_standard);
            case 2:
                return context.getString(R.string.label_setting_user_agent_firefox);
            case 3:
                return context.getString(R.string.label_setting_user_agent_chrome_pc);
            case 4:
                return context.getString(R.string.label_setting_user_agent_custom);
            default:
                return context.getString(R.string.label_setting_user_agent_default);
        }
    }

    /**
     * @param cls 要检测的 Activity 类
     * @return true 如果 Activity 已经被打开
     */
    public static boolean isActivityRunning(Class cls) {
        // Compares only each task's base activity, case-insensitively against the canonical class
        // name, so an activity stacked above the base is not found. Any exception gives false.
        try {
            ActivityManager am = (ActivityManager) VideoVaultApplication.getInstance()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(
                    Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                String cmp = task.baseActivity.getClassName();
                if (cls.getCanonicalName().equalsIgnoreCase(cmp)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * 判断app是否在前台
     * 在前台返回true，否则返回false
     */
    public static boolean isAppInForeground(Context context) {
        //判断版本
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Above KITKAT_WATCH, the app is foreground only if a process named exactly as the
            // package has foreground importance, so a secondary process with a suffixed name does
            // not count. Older versions check the top activity of the first running task. Any
            // exception gives false.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses == null) {
                    return false;
                }
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
                ComponentName componentName = taskList.get(0).topActivity;
                if (componentName.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断自动旋转是否打开
     */
    public static boolean isAutoRotationEnabled(Context context) {
        // A missing setting reads as -1. Both -1 and 0 count as disabled, and any other value as
        // enabled.
        int value = Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, -1);
        return value != -1 && value != 0;
    }

    /**
     * 判断是否是有效URL
     */
    public static boolean isValidUrl(String u) {
        boolean result = false;
        // null returns false without calling URLUtil.
        if (u != null) {
            result = URLUtil.isValidUrl(u);
        }
        return result;
    }

    private static int compareByLastModified(File file1, File file2) {
        // Ascending order, oldest first. Long.compare avoids the overflow that subtracting two
        // long timestamps could cause.
        return Long.compare(file1.lastModified(), file2.lastModified());
    }

    /**
     * 格式化文件大小
     */
    @SuppressLint("DefaultLocale")
    public static String formatFileSize(float fileS) {
        // Each step divides by 1024 and stops at the first unit whose value is at least 1, shown
        // with two decimals. Example: 1536 gives "1.50 KB" and 500 gives "500.00 B". The format
        // uses the default locale, so the decimal separator can be a comma.
        float kiloBytes = fileS / 1024;
        if (kiloBytes < 1) {
            return String.format("%.02f",fileS) + " B";
        }
        float megaBytes = kiloBytes / 1024;
        if (megaBytes < 1) {
            return String.format("%.02f",kiloBytes) + " KB";
        }
        float gigaBytes = megaBytes / 1024;
        if (gigaBytes < 1) {
            return String.format("%.02f",megaBytes) + " MB";
        }
        return String.format("%.02f",gigaBytes) + " GB";
    }

    /**
     * 格式化视频时长显示
     */
    public static String formatVideoDuration(Context context, long duration) {
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // Treats duration as seconds, so anything under an hour uses the short format. The
        // argument slots hold hours, total minutes, minutes within the hour, total seconds and
        // seconds within the minute, and each format string reads the slots it names. Example:
        // 3725 gives 1, 62, 2, 3725 and 5.
        final String durationformat = context.getString(
                duration < 3600 ?
                        R.string.durationformatshort :
                        R.string.durationformatlong);
        mFormatBuilder.setLength(0);
        final Object[] timeArgs = new Object[5];
        timeArgs[0] = duration / 3600;
        timeArgs[1] = duration / 60;
        timeArgs[2] = (duration / 60) % 60;
        timeArgs[3] = duration;
        timeArgs[4] = duration % 60;

        return mFormatter.format(durationformat, timeArgs).toString();
    }

    public static void setViewAlpha(View view, float a) {
        // A null view is ignored, so callers can pass a view that may not have been inflated.
        if (view == null) {
            return;
        }
        view.setAlpha(a);
    }
}
