/*
 * Trigger validation and the fixed command marker that marks a message as an explicit plugin
 * command.
 */
package io.github.rallavan.xhsmodule;

final class PluginCommandRoute {
    static final String DEFAULT_TRIGGER = ";";
    static final String TRIGGER_SETTING = "trigger";
    private static final String MARKER = "/小红猫 ";

    /**
     * Accepts 1 to 20 UTF-16 chars with no whitespace, space separator or control code point, so a
     * trigger can never be blank or split across words.
     */
    static boolean validTrigger(String trigger) {
        return trigger != null && !trigger.isEmpty() && trigger.length() <= 20
                && trigger.codePoints().noneMatch(value ->
                        Character.isWhitespace(value) || Character.isSpaceChar(value)
                                || Character.isISOControl(value));
    }

    static boolean explicit(String text) {
        return text.startsWith(MARKER);
    }

    /**
     * The marker ends in a space, so the command is the stripped text after it; returns null
     * without the marker.
     */
    static String explicitCommand(String text) {
        return explicit(text) ? text.substring(MARKER.length()).strip() : null;
    }

    private PluginCommandRoute() {
    }
}
