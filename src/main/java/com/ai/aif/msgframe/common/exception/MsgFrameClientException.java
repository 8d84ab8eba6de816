/*
 * Checked client exception that holds an optional code beside its message. The code is either the
 * name of an ExceptionCodeEnum constant or passed in directly, and it stays null for the two
 * message-only constructors.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameClientException extends Exception {

    private static final long serialVersionUID = -5758410930844185841L;

    private String code;

    private final String errorMessage;

    public MsgFrameClientException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public MsgFrameClientException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Delegates to the (code, message) constructor, using the constant's name as the code and its
     * description as both the message and errorMessage.
     */
    public MsgFrameClientException(ExceptionCodeEnum exCodeEnum) {
        this(exCodeEnum.name(), exCodeEnum.getExceptionDesc());
    }

    /**
     * Uses the same mapping as the constructor above but keeps the cause, so it sets the fields
     * directly instead of delegating.
     */
    public MsgFrameClientException(ExceptionCodeEnum exCodeEnum, Throwable cause) {
        super(exCodeEnum.getExceptionDesc(), cause);
        this.code = exCodeEnum.name();
        this.errorMessage = exCodeEnum.getExceptionDesc();
    }

    public MsgFrameClientException(String code, String message) {
        super(message);
        this.code = code;
        this.errorMessage = message;
    }
}
