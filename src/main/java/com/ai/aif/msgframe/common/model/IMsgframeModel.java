/*
 * Declares an empty interface that has no methods or constants.
 */
package com.ai.aif.msgframe.common.model;

public interface IMsgframeModel {
}
