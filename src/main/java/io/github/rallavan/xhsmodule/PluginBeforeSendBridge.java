/*
 * Binds to the module's own AiChatService and asks it, synchronously and within 120 ms, whether an
 * outgoing plugin message should be kept or replaced by a returned decision. A caller runs open()
 * first and then check() from the sending thread. Replies arrive on one shared background
 * HandlerThread and are matched by token to the single pending Waiting, whose latch wakes check().
 * An unbound service, a timeout, an interrupt or any remote or runtime failure all fall back to
 * Decision.KEEP. close() drops the service and unbinds.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class PluginBeforeSendBridge implements ServiceConnection {
    private final Activity activity;
    /**
     * Holds the result of bindService and is reset by close(); onServiceConnected ignores a
     * connection that arrives after that reset, so a closed bridge never gains a service again.
     */
    private boolean bound;
    /**
     * Volatile because check() writes it on the caller's thread while receive() reads it on the
     * reply thread; at most one request is pending at a time.
     */
    private volatile Waiting waiting;
    private Messenger service;
    private Messenger reply;
    /**
     * Incremented per check() so every request carries a distinct token and a late reply to an
     * earlier request cannot satisfy a newer one.
     */
    private int sequence;

    PluginBeforeSendBridge(Activity activity) {
        this.activity = activity;
    }

    void open() {
        try {
            // If binding throws or returns false, bound stays false and check() keeps answering
            // KEEP.
            bound = activity.bindService(new Intent()
                    .setClassName("io.github.rallavan.xhsmodule",
                            "io.github.rallavan.xhsmodule.AiChatService"), this, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException ignored) {
        }
    }

    void close() {
        // Clearing service before unbinding makes any later check() return KEEP at once.
        service = null;
        if (bound) {
            bound = false;
            try {
                activity.unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (!bound) return;
        // The reply Messenger is created once and reused across reconnects, and it runs on the
        // static response thread rather than the caller's looper, which check() blocks while it
        // waits.
        if (reply == null) reply = new Messenger(new Handler(ResponseThread.THREAD.getLooper(), this::receive));
        service = new Messenger(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onNullBinding(ComponentName name) {
        close();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        close();
    }

    PluginBeforeSend.Decision check(String plugin, String text, String account, String room) {
        if (service == null || reply == null) return PluginBeforeSend.Decision.KEEP;
        // The deadline is 120 ms of elapsedRealtime from now and is also sent to the service in
        // the bundle.
        long deadline = SystemClock.elapsedRealtime() + PluginBeforeSend.TIMEOUT_MS;
        Waiting current = new Waiting(++sequence);
        // Published before sending, so a reply that arrives immediately still finds its Waiting.
        waiting = current;
        try {
            Bundle data = new Bundle();
            data.putInt("token", current.token);
            data.putString("plugin", plugin);
            data.putString("text", text);
            data.putString("account", account);
            data.putString("room", room);
            data.putLong("deadline", deadline);
            Message message = Message.obtain(null, AiChatService.BEFORE_SEND);
            message.replyTo = reply;
            message.setData(data);
            service.send(message);
            long remaining = deadline - SystemClock.elapsedRealtime();
            // Example: if building and sending took 30 ms, the wait lasts at most 90 ms; a reply
            // counted down after the deadline has passed is still rejected by the final clock
            // check.
            if (remaining <= 0 || !current.complete.await(remaining, TimeUnit.MILLISECONDS)
                    || SystemClock.elapsedRealtime() > deadline) return PluginBeforeSend.Decision.KEEP;
            return current.decision;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return PluginBeforeSend.Decision.KEEP;
        } catch (RemoteException | RuntimeException ignored) {
            return PluginBeforeSend.Decision.KEEP;
        } finally {
            // Cleared in every outcome, so a reply that arrives later sees null in receive() and
            // is dropped.
            waiting = null;
        }
    }

    private boolean receive(Message message) {
        Waiting current = waiting;
        Bundle data = message.peekData();
        // Only a message with what 7, a data bundle and the token of the request still pending is
        // accepted; anything else is consumed without effect.
        if (message.what == AiChatService.BEFORE_SEND_RESULT && data != null && current != null
                && current.token == data.getInt("token")) {
            current.decision = new PluginBeforeSend.Decision(data.getBoolean("cancelSend"),
                    data.getString("text"));
            current.complete.countDown();
        }
        return true;
    }

    private static final class Waiting {
        final int token;
        final CountDownLatch complete = new CountDownLatch(1);
        PluginBeforeSend.Decision decision = PluginBeforeSend.Decision.KEEP;

        Waiting(int token) {
            this.token = token;
        }
    }

    private static final class ResponseThread {
        /**
         * Lives in its own holder class so the thread starts only when onServiceConnected first
         * touches it, once per process; nothing shown ever quits it.
         */
        static final HandlerThread THREAD = new HandlerThread("redcat-before-send-reply");

        static {
            THREAD.start();
        }
    }
}
