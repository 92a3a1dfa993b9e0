package app.media2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Date texts in the layouts the database compares as text. Styles: 9 "yyyy-MM-dd",
 * 13 "yyyy-MM-dd HH:mm:ss", 17 "yyyyMMddHHmmssSSS".
 */
public class TimeFormatter {
    public static String format(int style, Date date) {
        String pattern;
        switch (style) {
            case 9:
                pattern = "yyyy-MM-dd";
                break;
            case 17:
                pattern = "yyyyMMddHHmmssSSS";
                break;
            default:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getCurrentDate(int style) {
        return format(style, new Date());
    }

    /** Now moved by the given number of hours, as "yyyy-MM-dd HH:mm:ss". */
    public static String getOffsetDate(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return format(13, calendar.getTime());
    }

    /** The start of the day the given number of days away, as "yyyy-MM-dd 00:00:00". */
    public static String getOffsetDateStart(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return format(9, calendar.getTime()) + " 00:00:00";
    }

    /** Seconds as "mm:ss". */
    public static String formatDuration(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** Letters and digits, length characters long. */
    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
