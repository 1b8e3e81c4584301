package com.lanrolin.cmpp;

import java.nio.ByteBuffer;

/**
 * the CMPP 3.0 messages: version 0x30, terminal ids of 32 octets, 4 byte results and a LinkID of 20
 */
public class CmppProtocolV3 extends CmppProtocol {
	
	public CmppProtocolV3(CmppClient client) {
		super(client);
		version = 0x30;
		linkIdLength = 20;
	}
	
	/**
	 * terminal ids of 32 octets, then the terminal type
	 */
	protected void putTerminals(ByteBuffer b, String[] ids) {
		// Each 3.0 terminal id takes 32 octets.
		for (int i = 0; i < ids.length; i++) {
			putString(b, ids[i], 32);
		}
		// One terminal-type octet follows the ids, also after the single empty fee id.
		b.put((byte) 0);
	}
	
	protected void putResult(ByteBuffer b, int result) {
		// A 4 byte result makes DELIVER_RESP 24 bytes.
		b.putInt(result);
	}
}
