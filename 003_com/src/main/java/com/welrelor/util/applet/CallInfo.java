package com.welrelor.util.applet;

/**
 * Holds the details of a method invocation.
 */
public class CallInfo {

    /**
     * Error text
     */
    private String errorText;

    /**
     * Stack trace of the error
     */
    private String stackTrace;

    /**
     * Source of the error
     */
    private String source;

    /**
     * The called method
     */
    private String method;

    /**
     * The target
     */
    private String target;

    /**
     * Arguments to the target method
     */
    private Object[] args;

    CallInfo(String method, String target, Object[] args) {
        this.method = method;
        this.target = target;
        this.args = args;
    }

    void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns the error text
     * @return the text
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * Return the stack trace.
     * @return the stack trace
     */
    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Return the source
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * Return the called method
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Return the target
     * @return the target
     */
    public String getTarget() {
        return target;
    }

    /**
     * Return the arguments to the target invocation
     * @return the args
     */
    public Object[] getArgs() {
        return args;
    }

    /**
     * Set the arguments of the target invocation.
     * @param args what to set the args to
     */
    void setArgs(Object[] args) {
        this.args = args;
    }
}
