/*
 * Accumulates counts of messages, folders and errors during an IMAP import; each counter starts at
 * zero and its add method raises it by the given amount, or lowers it for a negative amount.
 */
package com.welrelor.freedom.common;

/**
 * IMAP account import statistics.
 */
public class ImapTransferResults
{
    private int numMessages, numFolders, numErrors;

    public int getNumMessages()
    {
        return numMessages;
    }

    public void addNumMessages(int messages)
    {
        numMessages += messages;
    }

    public int getNumFolders()
    {
        return numFolders;
    }

    public void addNumFolders(int folders)
    {
        numFolders += folders;
    }

    public int getNumErrors()
    {
        return numErrors;
    }

    public void addNumErrors(int errors)
    {
        numErrors += errors;
    }
}
