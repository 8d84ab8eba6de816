/*
 * Carries a raw Map as the message body on top of the id and header handling inherited from
 * MsgFMessage; toString prints the map first, then the base fields.
 */
package com.ai.aif.msgframe.common.message;

import java.util.Map;

/**
 * map 消息
 *
 */
public class MsgFMapMessage extends MsgFMessage {
	private static final long serialVersionUID = 5312169843242989759L;

	/**
	 * The base no-arg constructor still runs implicitly, so this message gets its random id and
	 * the id header even when given a map.
	 */
	public MsgFMapMessage(Map mapmessage) {
		this.mapmessage = mapmessage;
	}

	public MsgFMapMessage() {
		super();
	}

	private Map mapmessage;

    public Map getMapmessage() {
		return mapmessage;
	}

	public void setMapmessage(Map mapmessage) {
		this.mapmessage = mapmessage;
	}

    public String toString() {
        return "MsgFMapMessage｛" +
                "mapmessage=" + mapmessage +
                "," + super.toString() +
                '}';
    }
}
