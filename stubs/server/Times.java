// Stand-in for the forum server's API (server.ForumServer), written for this app's tests and start.
// Times: the display texts of times in answers ("yyyy-MM-dd HH:mm", China time, as the forum shows
// them) and of a time left ("2天3小时").
package server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class Times {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private Times() {
    }

    /** Seconds now. */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "yyyy-MM-dd HH:mm" of a time in seconds; "" for 0. */
    static String display(long seconds) {
        return seconds <= 0 ? "" : DISPLAY.format(Instant.ofEpochSecond(seconds).atZone(ZONE));
    }

    /** Seconds at the start of the (China time) day of that time. */
    static long startOfDay(long seconds) {
        return zoned(seconds).toLocalDate().atStartOfDay(ZONE).toEpochSecond();
    }

    static ZonedDateTime zoned(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZONE);
    }

    /** A span in seconds as "N天N小时N分" (leading zero units left out; "不足1分钟" under a minute). */
    static String span(long seconds) {
        if (seconds < 60) return "不足1分钟";
        long days = seconds / 86400, hours = seconds % 86400 / 3600, minutes = seconds % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("天");
        if (days > 0 || hours > 0) sb.append(hours).append("小时");
        sb.append(minutes).append("分");
        return sb.toString();
    }
}
