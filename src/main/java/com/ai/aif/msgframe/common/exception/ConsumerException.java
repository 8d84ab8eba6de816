/*
 * Checked exception for consumer-side failures, which keeps its message a second time in
 * errorMessage.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 
 * consumer-端的异常。
 */
public class ConsumerException extends Exception {

    private static final long serialVersionUID = -5758410930844185841L;

    private final String errorMessage;

    public ConsumerException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public ConsumerException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    /**
     * Both constructors store the same text passed to super, so this always equals getMessage.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

}
