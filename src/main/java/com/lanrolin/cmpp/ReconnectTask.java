/*
 * Timer task that calls client.reconnect on every tick; reconnect returns at once while both
 * threads are running.
 */
package com.lanrolin.cmpp;

import java.nio.channels.SocketChannel;
import java.util.TimerTask;

public class ReconnectTask extends TimerTask {
	private SocketChannel channel = null;                       // 连接通道
	private CmppClient client = null;                            // CMPP客户端对象
	
	public ReconnectTask(CmppClient client) {
		this.client = client;
		this.channel = client.getChannel();
	}
	
	/**
	 * implement the run method
	 */
	public void run() {
		client.reconnect();
	}
}
