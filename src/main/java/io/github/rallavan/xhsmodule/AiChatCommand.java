/*
 * Turns a chat message into a command kind plus its argument text, and also cleans and guards
 * outgoing replies. route first drops null and anything PluginCommandRoute.explicit claims. It
 * then defers to parse, and only when parse finds nothing and weather routing is on does it try
 * the "<city>天气" form. safeReply runs a reply back through route and parse and changes any reply
 * they would accept.
 */
package io.github.rallavan.xhsmodule;

import java.util.Set;
import java.util.regex.Pattern;

// 对话、搜索、生图和设置命令只认显式触发符；可选地额外识别“城市天气”语法
record AiChatCommand(Kind kind, String argument) {
  enum Kind {
    ASK,
    SEARCH,
    IMAGE,
    SETTINGS,
    WEATHER
  }

  static final String RESPOND_TO_OTHERS = "respondToOthers";

  private static final Pattern HTML_BREAK = Pattern.compile("(?i)<br\\s*/?>");
  /**
   * Matches a quote plus "/>" wedged between two Han characters, a damaged line break that
   * plainAnswer also turns into a newline.
   */
  private static final Pattern BROKEN_BREAK =
      Pattern.compile("(?<=\\p{IsHan})[\"”]\\s*/>(?=\\p{IsHan})");
  private static final Set<String> SETTINGS =
      Set.of("AI设置", "搜索设置", "Tavily设置", "生图设置");
  /**
   * Allows 1 to 40 letters, marks, digits, spaces, dots, middle dots, apostrophes or hyphens;
   * longer text or other punctuation is not taken as a city.
   */
  private static final Pattern WEATHER_CITY =
      Pattern.compile("[\\p{L}\\p{M}\\p{N} .\u00B7\u2019'-]{1,40}");

  /**
   * Returns null when nothing matches. Example: with weather routing on, "北京 天气" has no trigger,
   * so parse fails; dropping the last two characters and stripping leaves "北京", which matches
   * WEATHER_CITY and gives WEATHER with argument 北京.
   */
  static AiChatCommand route(
      String message, String trigger, boolean weatherDirectRoute) {
    if (message == null || PluginCommandRoute.explicit(message.strip())) return null;
    AiChatCommand command = parse(message, trigger);
    if (command != null || !weatherDirectRoute) return command;
    String text = message.strip();
    if (!text.endsWith("天气")) return null;
    String city = text.substring(0, text.length() - 2).strip();
    return WEATHER_CITY.matcher(city).matches()
        ? new AiChatCommand(Kind.WEATHER, city)
        : null;
  }

  /**
   * Accepts the trigger prefix, or either width of semicolon when the trigger is a semicolon, or
   * else a bare ASCII ';' only before a settings name or a 搜索/生图 command. Example: trigger "/ai"
   * and "/ai 搜索 java" leave body "搜索 java", which becomes SEARCH with argument "java".
   */
  static AiChatCommand parse(String message, String trigger) {
    if (message == null || !PluginCommandRoute.validTrigger(trigger)) return null;
    String body = message.strip();
    // The exact text AI设置 is a settings command even without a trigger.
    if ("AI设置".equals(body)) return new AiChatCommand(Kind.SETTINGS, body);
    if (body.startsWith(trigger)) {
      body = body.substring(trigger.length()).strip();
    } else if ((trigger.equals(";") || trigger.equals("；"))
        && (body.startsWith(";") || body.startsWith("；"))) {
      body = body.substring(1).strip();
    } else if (!body.startsWith(";")
        || (!SETTINGS.contains(body.substring(1))
            && !command(body.substring(1), "搜索")
            && !command(body.substring(1), "生图"))) {
      return null;
    } else {
      body = body.substring(1).strip();
    }
    if (body.isEmpty()) return null;
    if (SETTINGS.contains(body)) return new AiChatCommand(Kind.SETTINGS, body);
    if (command(body, "搜索")) {
      return new AiChatCommand(Kind.SEARCH, body.substring(2).strip());
    }
    if (command(body, "生图")) {
      return new AiChatCommand(Kind.IMAGE, body.substring(2).strip());
    }
    // 重置 and 备注… bodies yield no command instead of being sent as questions.
    if (body.equals("重置") || body.startsWith("备注")) return null;
    return new AiChatCommand(Kind.ASK, body);
  }

  /**
   * charAt is reached only when body starts with name and is not equal to it, so the index is in
   * range; requiring whitespace keeps "搜索引擎" from counting as 搜索.
   */
  private static boolean command(String body, String name) {
    return body.equals(name)
        || body.startsWith(name) && Character.isWhitespace(body.charAt(name.length()));
  }

  static String plainAnswer(String value) {
    value = HTML_BREAK.matcher(value).replaceAll("\n");
    return BROKEN_BREAK.matcher(value).replaceAll("\n").strip();
  }

  // 只处理显式触发或天气等精确撞词，避免本地回复被重新识别成功能
  static String safeReply(String value, String trigger) {
    final String label = "AI\uFF1A";
    String reply = value.strip();
    // A reply that route accepts, such as one ending in 天气, gets 。 appended so that it no longer
    // ends with that word.
    if (route(reply, "", true) != null) reply += "。";
    if (parse(reply, trigger) == null
        && !PluginCommandRoute.explicit(reply)
        && !reply.startsWith(";")
        && !reply.startsWith("；")) {
      return reply;
    }
    // The label moves any trigger or semicolon off the start; if the result still parses, the
    // reply gets the 回答： prefix instead.
    reply = label + reply;
    return parse(reply, trigger) == null ? reply : "回答：" + reply.substring(label.length());
  }

  /**
   * Settings commands are never replied to here; other kinds need a group chat or a translation
   * reply.
   */
  boolean canReply(boolean group, boolean translationReply) {
    return kind != Kind.SETTINGS && (group || translationReply);
  }

  String label() {
    return kind == Kind.WEATHER ? "天气" : "AI";
  }

  /**
   * Rebuilds the ';'-prefixed form that parse accepts, except AI设置, which parse accepts bare.
   */
  String localCommand() {
    return "AI设置".equals(argument) ? argument : ";" + argument;
  }
}
