package com.lanrolin.cmpp;

import java.nio.ByteBuffer;

/**
 * one CMPP message: the 12 byte header and its body
 */
public class CmppMessage {
	private ByteBuffer buffer = null;
	
	public CmppMessage() {
	}
	
	/**
	 * read one whole message from the position of in
	 * @param in
	 * @return its length, or 0 when it is not all there yet
	 */
	public int readFrom(ByteBuffer in) {
		// The length is peeked without moving in, so on return 0 the position is unchanged and the
		// caller can add more bytes and retry.
		if (in.remaining() < 12 || in.remaining() < in.getInt(in.position())) {
			return 0;
		}
		// Exactly Total_Length bytes are taken, so in is left at the start of the next message.
		byte[] data = new byte[in.getInt(in.position())];
		in.get(data);
		buffer = ByteBuffer.wrap(data);
		return data.length;
	}
	
	public int getTotalLength() {
		return buffer.getInt(0);
	}
	
	public int getCommandId() {
		return buffer.getInt(4);
	}
	
	public int getSequenceId() {
		return buffer.getInt(8);
	}
	
	/**
	 * the whole message, header at 0
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	/**
	 * print the header and the body in hex on one line
	 */
	public void print(String prefix) {
		StringBuffer s = new StringBuffer(prefix);
		s.append("Command_Id=0x").append(Integer.toHexString(getCommandId()));
		s.append(" Sequence_Id=").append(getSequenceId());
		s.append(" Total_Length=").append(getTotalLength()).append(" Body=");
		for (int i = 12; i < buffer.limit(); i++) {
			// Setting 0x100 keeps two hex digits per byte: 0x0a gives "10a", then "0a".
			s.append(Integer.toHexString((buffer.get(i) & 0xff) | 0x100).substring(1));
		}
		System.out.println(s);
	}
}
