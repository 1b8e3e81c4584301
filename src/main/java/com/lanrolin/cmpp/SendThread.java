package com.lanrolin.cmpp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Writes the queued messages to the socket while sending is open and not paused
 */
public class SendThread extends Thread {
	private SocketChannel channel = null;                       // 连接通道
	private CmppClient client = null;                            // CMPP客户端对象
	private boolean running = true;
	private boolean canSend = false;
	private boolean sendPause = false;
	
	public SendThread(String name, CmppClient client) {
		super(name);
		this.client = client;
		this.channel = client.getChannel();
	}
	
	public synchronized boolean isRunning() {
		return this.running;
	}
	
	public void refreshChannel(CmppClient client) {
		this.channel = client.getChannel();
	}
	
	public synchronized void setRunning(boolean r) {
		this.running = r;
		this.notifyAll();
	}
	
	public synchronized void setCanSend(boolean c) {
		this.canSend = c;
		this.notifyAll();
	}
	
	public synchronized boolean getCanSend() {
		return this.canSend;
	}
	
	public synchronized void setSendPause(boolean p) {
		this.sendPause = p;
		this.notifyAll();
	}
	
	/**
	 * the next message to write, or null after a short sleep
	 */
	private synchronized ByteBuffer nextMsg() throws InterruptedException {
		ByteBuffer b = null;
		// The queue is polled only when sending is open and not paused, so nothing is taken off
		// while held.
		if (!canSend || sendPause || (b = client.getProtocol().nextMsg()) == null) {
			// The setters' notifyAll ends this wait early; addMsg does not notify, so a new
			// message can wait up to 200 ms.
			this.wait(200);
		}
		return b;
	}
	
	public void run() {
		ByteBuffer b = null;
		try {
			while (this.isRunning()) {
				if ((b = nextMsg()) != null) {
					// Written outside nextMsg's lock, so the setters are not held up by a slow
					// write. The channel is read on each pass, so refreshChannel takes effect on
					// the next message.
					CmppProtocol.write(channel, b);
				}
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
			/**
			 * the thread stops here and is restarted by the reconnect task
			 */
			System.out.println("SendThread IOException: " + e.getMessage());
		}
		// Reached after every exit, so isRunning turns false when the thread ends.
		this.setRunning(false);
	}
}
