/*
 * Holds the preference group name and key and value constants for chat options. ChatEnterSend
 * opens GROUP and reads ENTER_SEND as a boolean that defaults to false. The private constructor
 * prevents instances.
 */
package io.github.rallavan.xhsmodule;

final class ChatOptions {
    static final String GROUP = "chat_options";
    static final String ENTER_SEND = "enter_send";
    static final String TIMESTAMPS = "timestamps";
    static final String RELATIVE_TIME = "relative_time";
    static final String TIME_FORMAT = "time_format";
    static final String REPEAT = "message_repeat";
    static final String REPEAT_SWIPE = "swipe";
    static final String REPEAT_MENU = "menu";
    static final String REPEAT_OFF = "off";
    static final String SWIPE_QUOTE = "swipe_quote";
    static final String RETAIN_RECALLED = "retain_recalled";
    static final int DEFAULT_TIME_SP = 10;

    private ChatOptions() {
    }
}
