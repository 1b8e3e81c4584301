package com.lanrolin.cmpp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * builds the CMPP 2.0 messages, sends them or queues them for the send thread
 */
public class CmppProtocol {
	private SocketChannel channel = null;                       // 连接通道
	private int sequenceId = 0;
	private LinkedList<ByteBuffer> queue = new LinkedList<ByteBuffer>();
	
	protected int version = 0x20;
	protected int linkIdLength = 8;                             // Reserve of SUBMIT, LinkID in 3.0
	
	public CmppProtocol(CmppClient client) {
		this.channel = client.getChannel();
	}
	
	public void refreshChannel(CmppClient client) {
		this.channel = client.getChannel();
	}
	
	/**
	 * send CONNECT straight to the channel
	 * @return >= 0 sent, < 0 failed
	 */
	public int sendConnect() {
		String timestamp = Utils.getTimeStamp();
		// The authenticator source is corp id, nine zero bytes, password and timestamp, in the
		// default charset.
		byte[] auth = (CmppConfig.getCorpId() + "\0\0\0\0\0\0\0\0\0" + CmppConfig.getSpPassword() + timestamp).getBytes();
		// 39 = 12 header + 6 source + 16 authenticator + 1 version + 4 timestamp.
		ByteBuffer b = header(39, 0x00000001);
		putString(b, CmppConfig.getCorpId(), 6);
		b.put(Utils.md5(auth, 0, auth.length));
		b.put((byte) version);
		// The timestamp must be all digits and fit an int; leading zeros are lost, so the reader
		// pads it back to 10 digits.
		b.putInt(Integer.parseInt(timestamp));
		try {
			send(b);
		} catch (IOException e) {
			System.out.println("sendConnect IOException: " + e.getMessage());
			return -1;
		}
		return 0;
	}
	
	/**
	 * build a SUBMIT and queue it, CMPP has no field for fixedfee
	 */
	public int submit(long msgId, int pktotal, int pknumber, int registered_delivery, int msglevel, String serviceid, String feetype, String feecode, String fixedfee, String linkId, String[] desttermid, String msgcontent, String msgformat) {
		// A null format means 15. Only 8 is encoded UTF-16BE; any other number is encoded GBK. A
		// format that is not a number throws.
		int format = (msgformat == null) ? 15 : Integer.parseInt(msgformat);
		byte[] content = null;
		try {
			content = msgcontent.getBytes(format == 8 ? "UTF-16BE" : "GBK");
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
		// Capacity is only an upper bound; finish writes the real length. Example, version 2 with
		// two numbers and "hi": 138 + 2 * 21 + 2 = 182.
		ByteBuffer b = header(200 + 33 * (desttermid.length + 1) + content.length, 0x00000004);
		b.putLong(msgId);
		b.put((byte) pktotal).put((byte) pknumber).put((byte) registered_delivery).put((byte) msglevel);
		putString(b, serviceid, 10);
		b.put((byte) 0);                                        // Fee_UserType
		// An empty id still takes the full field of zero bytes.
		putTerminals(b, new String[] {""});                     // Fee_terminal_Id
		b.put((byte) 0).put((byte) 0).put((byte) format);       // TP_pId, TP_udhi, Msg_Fmt
		putString(b, CmppConfig.getCorpId(), 6);
		putString(b, feetype, 2);
		putString(b, feecode, 6);
		// 17 zero bytes each.
		putString(b, "", 34);                                   // ValId_Time, At_Time
		putString(b, CmppConfig.getSpCode(), 21);
		b.put((byte) desttermid.length);
		putTerminals(b, desttermid);
		// The length is one octet.
		b.put((byte) content.length);
		b.put(content);
		putString(b, linkId, linkIdLength);
		// Queued, not written; the send thread writes it once sending is open and not paused.
		return addMsg(finish(b));
	}
	
	/**
	 * build a QUERY and queue it
	 */
	public int sendQuery(String queryTime, int queryType, String queryCode) {
		// 39 = 12 + 8 time + 1 type + 10 code + 8 reserve.
		ByteBuffer b = header(39, 0x00000006);
		putString(b, queryTime, 8);
		b.put((byte) queryType);
		putString(b, queryCode, 10);
		putString(b, "", 8);
		return addMsg(finish(b));
	}
	
	/**
	 * Locks the same monitor as nextMsg, so callers and the send thread share the queue.
	 */
	public synchronized int addMsg(ByteBuffer b) {
		queue.add(b);
		return 0;
	}
	
	/**
	 * the next queued message, null when there is none
	 */
	synchronized ByteBuffer nextMsg() {
		return queue.poll();
	}
	
	/**
	 * answer a DELIVER with its own Sequence_Id
	 */
	public void sendAck(int seqId, long msgId, int result) throws IOException {
		// The DELIVER's Sequence_Id is reused, so the counter is not advanced. 24 fits both
		// results: 21 bytes in 2.0, 24 in 3.0.
		ByteBuffer b = header(24, 0x80000005, seqId);
		b.putLong(msgId);
		putResult(b, result);
		send(b);
	}
	
	public void sendActiveTest() throws IOException {
		send(header(12, 0x00000008));
	}
	
	/**
	 * send TERMINATE and close the link
	 */
	public void closeConnection() throws IOException {
		// The channel is closed even when TERMINATE cannot be written.
		try {
			send(header(12, 0x00000002));
		} finally {
			channel.close();
		}
	}
	
	/**
	 * terminal ids of 21 octets
	 */
	protected void putTerminals(ByteBuffer b, String[] ids) {
		for (int i = 0; i < ids.length; i++) {
			putString(b, ids[i], 21);
		}
	}
	
	protected void putResult(ByteBuffer b, int result) {
		b.put((byte) result);
	}
	
	/**
	 * put an octet string of fixed length, padded with 0 bytes
	 */
	protected static void putString(ByteBuffer b, String s, int length) {
		// Exactly length bytes are put, so the padded string must give at least length bytes in
		// the default charset, or put throws.
		b.put(Utils.padLeftOrEmpty(s, (char) 0, length).getBytes(), 0, length);
	}
	
	/**
	 * Synchronized so no two messages get the same Sequence_Id; the first is 1.
	 */
	private synchronized ByteBuffer header(int capacity, int commandId) {
		return header(capacity, commandId, ++sequenceId);
	}
	
	private static ByteBuffer header(int capacity, int commandId, int seqId) {
		ByteBuffer b = ByteBuffer.allocate(capacity);
		// Total_Length stays 0 until finish.
		b.putInt(0).putInt(commandId).putInt(seqId);
		return b;
	}
	
	/**
	 * set Total_Length and make the message ready to write
	 */
	private static ByteBuffer finish(ByteBuffer b) {
		// The position counts everything put so far, header included.
		b.putInt(0, b.position());
		b.flip();
		return b;
	}
	
	private void send(ByteBuffer b) throws IOException {
		write(channel, finish(b));
	}
	
	/**
	 * write a whole message, printing it when debuglevel is above 3
	 */
	static synchronized void write(SocketChannel channel, ByteBuffer b) throws IOException {
		if (CmppConfig.getDebugLevel() > 3) {
			CmppMessage message = new CmppMessage();
			// A duplicate, so reading for the print leaves b's position for the write.
			message.readFrom(b.duplicate());
			message.print("--->  ");
		}
		// A write may take only part of b, so it loops until all is out.
		while (b.hasRemaining()) {
			channel.write(b);
		}
	}
}
