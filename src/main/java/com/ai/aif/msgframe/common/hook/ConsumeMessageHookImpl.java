/*
 * No-op consume hook: both callbacks return at once, so message processing goes on unchanged.
 */
package com.ai.aif.msgframe.common.hook;

public class ConsumeMessageHookImpl implements IConsumeMessageHook {

    @Override
    public void consumeMessageBefore(ConsumeMsgContext context) {

    }

    @Override
    public void consumeMessageAfter(ConsumeMsgContext context) {

    }

}
