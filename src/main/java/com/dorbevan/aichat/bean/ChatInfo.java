/*
 * Result handed to ChatCallback: the query text, the reply and OK or ERROR. On ERROR, TuringChat
 * sets the reply to an empty string or, for an HTTP failure, to the failure code as text.
 */
package com.dorbevan.aichat.bean;

public class ChatInfo {
    private String input;
    private String output;
    private STATUS status;

    public ChatInfo(String input, String output, STATUS status) {
        this.input = input;
        this.output = output;
        this.status = status;
    }

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }

    public STATUS getStatus() {
        return status;
    }

    public enum STATUS {
        OK, ERROR;
    }

    @Override
    public String toString() {
        return "[input:" + input + " , output:" + output + " ,status:" + status + "]";
    }
}
