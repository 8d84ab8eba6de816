/*
 * Callback for a send: onCompletion gets the message on success, onException gets it with the
 * cause.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

public interface CompletionListener {

    void onCompletion(MsgFMessage message);

    void onException(MsgFMessage message, Exception exception);
}
