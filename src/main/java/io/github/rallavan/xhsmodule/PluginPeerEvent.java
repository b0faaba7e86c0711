/*
 * Accepts a millisecond timestamp if it is positive, no earlier than the session start floored to
 * the second, and within 90 s before to 30 s after now.
 */
package io.github.rallavan.xhsmodule;

final class PluginPeerEvent {
    private PluginPeerEvent(){}
    static boolean isFresh(long created,long sessionStarted,long now){
        return created>0&&created>=(sessionStarted/1000)*1000&&
                created>=now-90000L&&
                created<=now+30000L;
    }
}
