/*
 * Carries one plugin invocation's input, namely text, quote, account, room, message id, time,
 * ownership, target plugin, slot, argument, menu entry and selection, while Reply is the callback
 * surface a plugin uses to answer.
 */
package io.github.rallavan.xhsmodule;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

record PluginChatEvent(
        String text,
        String quote,
        String account,
        String room,
        String id,
        long time,
        boolean mine,
        String plugin,
        int slot,
        String argument,
        PluginMenuRoutes.Entry menu,
        String selectedType,
        boolean selectedMine) {

    interface Reply {
        boolean open();

        void text(String text);

        void image(String uri);

        void error(String message);

        void finish();

        void draft(int operation, String text, Consumer<PluginDraftResult> callback);

        void history(int before, int limit, long deadline, CompletableFuture<String> result);
    }
}
