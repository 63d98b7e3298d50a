package com.welrelor.folders;

/**
 * MessageBody. Readable content of a message.
 */
public interface MessageBody {
    int read() throws Exception;

    String readLine() throws Exception;

    String readFully() throws Exception;

    void close() throws Exception;
}
