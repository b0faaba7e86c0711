/*
 * Reads pages of the open one-to-one chat's local history for plugins. The host's page query is
 * the scanner's HISTORY_DELEGATED role, the method wrapping HISTORY_PRIMARY, called on the object
 * of its class the chat presenter holds: range takes that object on the main thread, and page
 * runs the query on a worker. The query takes the room, a store-id anchor (0 for the newest rows),
 * a row count and two further ints passed as 0. Raw rows go through the host's history mapper
 * (ChatRecall.MAP_HISTORY) into chat rows, and the result is shaped by PluginHistory: the newest
 * rows, at most the requested count, written oldest to newest, the store id as order and cursor.
 */
package io.github.rallavan.xhsmodule;

import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

final class PluginHistoryHost {
    record Range(Object source) { }

    private final Method query;
    private final Field source;
    private final Method map;
    private final Object mapper;
    private final Field rowStore;
    private final Field rowId;
    private final Field rowTime;
    private final Field rowKind;
    private final Field rowText;
    private final Field rowSender;
    private final Field rowRoom;
    private final Field rowGroup;

    /**
     * The presenter must hold exactly one field of the query's class, and the mapper must turn
     * the raw type into the given row type; anything else throws and history stays unavailable.
     */
    PluginHistoryHost(ClassLoader loader, Class<?> presenter, Class<?> row, HostCompatibility compat)
            throws ReflectiveOperationException {
        query = compat.method(HostDexScanner.HISTORY_DELEGATED);
        if (query.getReturnType() != List.class) throw new NoSuchMethodException("本地历史查询");
        Field holder = null;
        for (Field field : presenter.getDeclaredFields()) {
            if (field.getType() != query.getDeclaringClass()) continue;
            if (holder != null) throw new NoSuchFieldException("本地历史查询对象不唯一");
            holder = field;
        }
        if (holder == null) throw new NoSuchFieldException("本地历史查询对象");
        holder.setAccessible(true);
        source = holder;
        map = compat.method(ChatRecall.MAP_HISTORY);
        if (map.getReturnType() != row) throw new NoSuchMethodException("本地历史映射");
        mapper = map.getDeclaringClass().getField("INSTANCE").get(null);
        rowStore = ChatRecall.rawField(row, "storeId", int.class);
        rowId = ChatRecall.rawField(row, "msgId", String.class);
        rowTime = ChatRecall.rawField(row, "creatTime", long.class);
        rowKind = ChatRecall.rawField(row, "msgType", int.class);
        rowText = ChatRecall.rawField(row, "strMsg", String.class);
        rowSender = ChatRecall.rawField(row, "senderId", String.class);
        rowRoom = ChatRecall.rawField(row, "chatId", String.class);
        rowGroup = ChatRecall.rawField(row, "isGroupChat", boolean.class);
    }

    Range range(Object presenter) throws ReflectiveOperationException {
        Object value = source.get(presenter);
        if (value == null) throw new NoSuchFieldException("本地历史查询对象");
        return new Range(value);
    }

    /**
     * Asks the host for up to PluginHistory.MAX_PAGES pages below the anchor, keeping known-kind
     * rows of this room, until limit rows are found or a short page ends the history. Example:
     * before 500 and limit 20 read rows with store id below 500; if the twentieth newest kept row
     * has store id 431, the cursor is {"before": 431}. Past the deadline it throws.
     */
    String page(String account, String room, Range range, int before, int limit, long deadline)
            throws Exception {
        TreeMap<Integer, PluginHistory.Item> found = new TreeMap<>();
        int anchor = before;
        boolean more = true;
        for (int pages = 0; pages < PluginHistory.MAX_PAGES && more && found.size() < limit; pages++) {
            if (SystemClock.elapsedRealtime() >= deadline) throw new TimeoutException();
            List<?> raws = (List<?>) query.invoke(range.source(), room, anchor, limit, 0, 0);
            more = raws != null && raws.size() >= limit;
            int lowest = anchor;
            for (Object raw : raws == null ? List.of() : raws) {
                if (!map.getParameterTypes()[0].isInstance(raw)) continue;
                Object row = map.invoke(mapper, raw);
                if (row == null) continue;
                int order = rowStore.getInt(row);
                if (order <= 0 || anchor > 0 && order >= anchor) continue;
                lowest = lowest == 0 ? order : Math.min(lowest, order);
                String type = PluginHistory.type(rowKind.getInt(row));
                if (type == null || rowGroup.getBoolean(row) || !room.equals(rowRoom.get(row))) continue;
                found.put(order, new PluginHistory.Item(order, string(rowId, row),
                        time(rowTime.getLong(row)), type, string(rowText, row),
                        account.equals(rowSender.get(row))));
            }
            // A page that moved the anchor no further would be read again unchanged.
            if (lowest == anchor) break;
            anchor = lowest;
        }
        List<PluginHistory.Item> items = new ArrayList<>(found.descendingMap().values());
        if (items.size() > limit) items = new ArrayList<>(items.subList(0, limit));
        int next = items.size() == limit ? items.get(limit - 1).order() : more ? anchor : 0;
        String encoded = PluginHistory.json(items, next, account, room).toString();
        // The oldest rows are dropped until the page fits, and the cursor follows the last kept.
        while (encoded.length() > PluginHistory.MAX_PAYLOAD && items.size() > 1) {
            items.remove(items.size() - 1);
            next = items.get(items.size() - 1).order();
            encoded = PluginHistory.json(items, next, account, room).toString();
        }
        return encoded;
    }

    /**
     * Values below 1e11 are seconds, as AiChatHost.messageTime reads them.
     */
    private static long time(long value) {
        return value < 100_000_000_000L ? value * 1_000L : value;
    }

    private static String string(Field field, Object target) throws IllegalAccessException {
        Object value = field.get(target);
        return value instanceof String text ? text : "";
    }
}
