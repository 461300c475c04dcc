/*
 * Process-wide singleton that owns one TuringChat and routes start and stop requests to it after
 * checking the query option. The chat is created in init, which runs when the registry reports the
 * launcher ready. It is torn down by stop(). start and stop(option) need that chat to exist,
 * because getChat hands back the field as it stands.
 */
package com.dorbevan.aichat;

import android.content.Context;

import com.dorbevan.aichat.base.BaseChat;
import com.dorbevan.aichat.base.ChatQueryOption;
import com.dorbevan.aichat.base.ChatSource;
import com.dorbevan.aichat.impl.TuringChat;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.util.CallbackRegistry;
import com.dorbevan.util.CallbackRegistry.LifecycleCallback;

import java.lang.ref.WeakReference;

public class ChatManager implements LifecycleCallback {
    private static volatile ChatManager instance;
    private TuringChat chat;
    /**
     * Kept so that stop() can pass unregister the same WeakReference object that init registered.
     */
    private WeakReference<LifecycleCallback> listenerRef = null;

    public static ChatManager getInstance() {
        if(instance == null) {
            synchronized (ChatManager.class) {
                if(instance == null) {
                    instance = new ChatManager();
                }
            }
        }

        return instance;
    }

    private ChatManager() {}

    public void init(Context context) {
        // Only the first init after construction, or after stop(), creates the chat and registers;
        // later calls just rerun chat.init.
        if(chat == null) {
            chat = new TuringChat();
            listenerRef = new WeakReference<LifecycleCallback>(this);
            CallbackRegistry.getInstance().register(listenerRef);
        }
        chat.init(context);
    }

    public void stop() {
        if(chat != null) {
            CallbackRegistry.getInstance().unregister(listenerRef);
            chat.stop();
            chat.destroy();
            // Nulling the field lets a later init build a fresh chat and register again.
            chat = null;
        }
    }

    /**
     * Rejects a null option, a null source, or any source other than Turing with
     * IllegalArgumentException before delegating; the answer arrives later through callback, not
     * as a return value.
     */
    public void start(ChatQueryOption option, ChatCallback callback) {
        if(option == null) {
            throw new IllegalArgumentException("start failed, ChatQueryOption is null!!");
        }
        if(option.getSource() == null) {
            throw new IllegalArgumentException("start failed, ChatQueryOption source is null!!");
        }
        if(option.getSource() != ChatSource.Turing) {
            throw new IllegalArgumentException("start failed, ChatQueryOption source "
                    + option.getSource()
                    + " is invalid!!");
        }
        BaseChat baseChat = getChat(option);
        baseChat.start(option.getInput(), callback);
    }

    public void stop(ChatQueryOption option) {
        if(option == null) {
            throw new IllegalArgumentException("stop failed, ChatQueryOption is null!!");
        }
        if(option.getSource() == null) {
            throw new IllegalArgumentException("stop failed, ChatQueryOption source is null!!");
        }
        if(option.getSource() != ChatSource.Turing) {
            throw new IllegalArgumentException("stop failed, ChatQueryOption source "
                    + option.getSource()
                    + " is invalid!!");
        }
        BaseChat baseChat = getChat(option);
        baseChat.stop();
    }

    /**
     * Maps a source to its chat: Turing yields the chat field, which is null before init or after
     * stop(), and any other source yields null.
     */
    private BaseChat getChat(ChatQueryOption option) {
        if(option.getSource() == ChatSource.Turing) {
            return chat;
        } else {
            return null;
        }
    }

    @Override
    public void onLauncherReady() {
        // Launcher start-up is what triggers init, with the application as context.
        ChatManager.this.init(LauncherApplication.getInstance());
    }

    @Override
    public void onLauncherDestroy() {

    }
}
