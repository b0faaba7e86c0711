/*
 * Pure helpers for chat time text: they check and apply a user date pattern in the default locale
 * and zone, and build a relative label together with the delay until that label changes.
 */
package io.github.rallavan.xhsmodule;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** 聊天时间文案的纯计算部分。 */
final class ChatTime {
    static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final int MAX_PATTERN_LENGTH = 80;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    /**
     * Rejects empty, overlong or control-character patterns. ofPattern rejects bad syntax, and the
     * trial format surfaces patterns that parse but cannot be filled at format time.
     */
    static DateTimeFormatter formatter(String pattern) {
        if (pattern.isEmpty() || pattern.length() > MAX_PATTERN_LENGTH
                || pattern.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("无效的时间格式");
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, Locale.getDefault());
        try {
            absolute(formatter, System.currentTimeMillis()); // 先格式化一次，让无效模式在此处抛出。
        } catch (DateTimeException error) {
            throw new IllegalArgumentException("无效的时间格式", error);
        }
        return formatter;
    }

    static String absolute(DateTimeFormatter formatter, long millis) {
        return formatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
    }

    /**
     * Counts in minutes under an hour, hours under a day and days otherwise. Future times clamp to
     * "just now". For example, 90 minutes elapsed gives "1 hour ago", with a refresh due in 30
     * minutes at the next whole hour. For future times the wait until the timestamp is added.
     */
    static Relative relative(long whenMillis, long nowMillis) {
        long elapsed = Math.max(0, nowMillis - whenMillis);
        long bucket = elapsed < HOUR ? MINUTE : elapsed < DAY ? HOUR : DAY;
        long count = elapsed / bucket;
        String label = count == 0 ? "刚刚"
                : count + (bucket == MINUTE ? "分钟前" : bucket == HOUR ? "小时前" : "天前");
        long untilBucket = bucket - elapsed % bucket;
        long untilVisibleChange = Math.max(0, whenMillis - nowMillis) + untilBucket;
        return new Relative(label, untilVisibleChange);
    }

    private ChatTime() {}

    record Relative(String label, long refreshAfter) {}
}
