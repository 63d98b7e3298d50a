package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * The virus scanner settings (VirusScanService, the admin page): the scan command, the exit code
 * that means "clean", whether the file name is quoted, the delay, and what is done with an
 * infected mail (bit flags). Scanning is on when a command is set, as in 001's VirusScanner.
 * Written from its callers.
 */
public class VirusScanPreferences implements Serializable {
    public static final int RESPONSE_TYPE_MAIL_BACK_TO_SENDER = 1;
    public static final int RESPONSE_TYPE_MAIL_TO_RECIPIENT = 2;

    private String command;
    private int responseType;
    private int successCode;
    private int delay;
    private boolean useQuotes = true;

    public boolean isEnabled() {
        return command != null && command.length() > 0;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public int getSuccessCode() {
        return successCode;
    }

    public void setSuccessCode(int successCode) {
        this.successCode = successCode;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean getUseQuotes() {
        return useQuotes;
    }

    public void setUseQuotes(boolean useQuotes) {
        this.useQuotes = useQuotes;
    }
}
