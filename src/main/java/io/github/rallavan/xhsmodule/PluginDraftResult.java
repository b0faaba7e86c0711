package io.github.rallavan.xhsmodule;

/**
 * Result of a draft read or write request; plan only decides and changes no input box.
 */
record PluginDraftResult(boolean ok, String text, boolean written, String error) {
    static final int MAX_LENGTH = 4_000;
    static final int READ = 1;
    static final int WRITE = 2;
    static final int WRITE_IF_EMPTY = 3;

    static PluginDraftResult failure(String error) {
        return new PluginDraftResult(false, "", false, error);
    }

    /**
     * Checks run in order: ownership, then input availability, then operation. READ returns text
     * up to MAX_LENGTH. A write returns empty text and reports in written whether the replacement
     * should go in.
     */
    static PluginDraftResult plan(int operation, boolean scriptOwned, boolean hasInput,
            CharSequence current, String replacement) {
        if (!scriptOwned) {
            return failure("仅本人触发的插件事件可以访问草稿");
        }
        if (!hasInput || current == null) {
            return failure("当前单聊输入框不可用");
        }
        if (operation == READ) {
            return current.length() > MAX_LENGTH
                    ? failure("输入框内容超过 4000 字")
                    : new PluginDraftResult(true, current.toString(), false, "");
        }
        if (operation != WRITE && operation != WRITE_IF_EMPTY) {
            return failure("不支持的草稿操作");
        }
        if (replacement == null || replacement.length() > MAX_LENGTH) {
            return failure("草稿不能超过 4000 字");
        }
        // WRITE_IF_EMPTY sets written only when the box is empty, so existing text is never
        // replaced.
        return new PluginDraftResult(true, "",
                operation == WRITE || current.length() == 0, "");
    }
}
