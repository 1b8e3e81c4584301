/*
 * Runs a ReconnectTask on a Timer, first after the given delay in ms and then every 10 s.
 */
package com.lanrolin.cmpp;

import java.util.Timer;

public class ReconnectScheduler {
	private final Timer timer = new Timer();               // 定时器
	private long delay = 0;                                // 首次执行延迟
	private CmppClient client = null;                            // CMPP客户端对象
	
	public ReconnectScheduler(CmppClient client, long delay) {
		this.delay = delay;
		this.client = client;
	}
	
	public void start() {
		// new Timer() starts a non-daemon thread, which keeps the JVM alive until System.exit.
		timer.schedule(new ReconnectTask(client), delay, 10 * 1000);
	}
}
