/*
 * Immutable pair of query text and backend source handed to ChatManager, which accepts only a
 * non-null Turing source; toString serves logging.
 */
package com.dorbevan.aichat.base;

public class ChatQueryOption {
    private String input;
    private ChatSource source;

    public ChatQueryOption(String input, ChatSource source) {
        this.input = input;
        this.source = source;
    }

    public String getInput() {
        return input;
    }

    public ChatSource getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "input:" + input + ", source:" + source;
    }
}
