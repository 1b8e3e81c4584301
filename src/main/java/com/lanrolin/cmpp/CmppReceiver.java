/*
 * Splits bytes read from the channel into CMPP messages and handles each one by command id. A
 * connect response or an active-test response enables sending, a delivery is acknowledged and
 * passed to client.doDeliver, and a query response goes to doQueryResp. ReceiveThread calls parse
 * with a flipped buffer. An IOException from dispatch, such as a refused connect, ends the receive
 * thread.
 */
package com.lanrolin.cmpp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 接收处理
 */
public class CmppReceiver {
	private SocketChannel channel = null;
	private CmppClient client = null;
	
	public CmppReceiver(CmppClient client) {
		this.client = client;
		this.channel = client.getChannel();
	}
	
	public void refreshChannel(CmppClient client) {
		this.channel = client.getChannel();
	}
	
	/**
	 * dispatch a message
	 *
	 */
	private void dispatch(CmppMessage message) throws IOException {
		int commandId = message.getCommandId();
		// The header takes 12 bytes, so a message with a total length of 24 has a 12-byte body.
		int bodyLength = message.getTotalLength() - 12;
		
		ByteBuffer b = message.getBuffer();
		b.position(12);
		int status = 0;
		
		byte[] data = null;
		switch (commandId) {
			case 0x80000001 : //连接建立请求回应消息

				// The connect status is a 4-byte int in version 3 and a single byte otherwise.
				if (CmppConfig.getCmppVersion()==3) {
					status = b.getInt();
				} else {
					status = b.get();
				}
				if (status != 0) {
					throw new IOException("Connect error!");
				}
				this.client.setCanSend(true);
				this.client.setSendPause(false);
				
				break;
			case 0x00000005 : //短信下发消息
				checkBodyLength(b, bodyLength);
				data = new byte[bodyLength];
			
				long msgId = b.getLong(); //第一个字段存放为SPCP发送给短信的消息流水号(long)

				// The ack uses the msgId from the first 8 body bytes; the position is then reset
				// to 12 so that data holds the whole body, msgId included.
				client.getProtocol().sendAck(message.getSequenceId(), msgId, 0);
				b.position(12);
				
				b.get(data);
				
				client.doDeliver(message.getSequenceId(), data);
				
				break;
			case 0x80000006 : //查询回应消息
				checkBodyLength(b, bodyLength);
				data = new byte[bodyLength];
				b.get(data);
				this.client.doQueryResp(message.getSequenceId(), data);
				break;
			case 0x80000008 : //激活测试回应消息
				this.client.setCanSend(true);
				this.client.setSendPause(false);
				this.client.resetReceive();
				break;
		}
	}
	
	/**
	 * Rejects a negative body, for example a total length of 10 giving -2, as well as a body
	 * longer than the bytes left in the buffer.
	 */
	private static void checkBodyLength(ByteBuffer b, int bodyLength) throws IOException {
		if (bodyLength < 0 || bodyLength > b.remaining()) {
			throw new IOException("Invalid message length: " + bodyLength);
		}
	}
	
	/**
	 * parse a tcp stream
	 * @param in
	 * @return the result of the last message read
	 * @throws IOException
	 */
	public synchronized int parse(ByteBuffer in) throws IOException {
		// Each readFrom returns the bytes one message used, or a value of 0 or less when no
		// complete message is left. The position is moved past each message and compact then moves
		// any partial tail to the front for the next read. The returned value is therefore never
		// positive, so ReceiveThread's while loop calls this once per read.
		int pos = in.position();
		int l = 0;
		CmppMessage message = null;
		while ((l = (message = new CmppMessage()).readFrom(in)) > 0) {
			pos += l;
			in.position(pos);
			if (CmppConfig.getDebugLevel() > 3) {
				message.print("<---  ");
			}
			this.dispatch(message);
		}
		in.compact();
		return l;
	}
}
