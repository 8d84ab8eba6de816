/*
 * Declares no constants; a constant would pass its message text to the constructor and read it
 * back through getExceptionDesc.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 异常编码，名称即编码，描述为异常信息
 */
public enum ExceptionCodeEnum {
    ;

    private final String exceptionDesc;

    ExceptionCodeEnum(String exceptionDesc) {
        this.exceptionDesc = exceptionDesc;
    }

    public String getExceptionDesc() {
        return exceptionDesc;
    }
}
