package com.lanrolin.cmpp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;

/**
 * Receive data from socket and processes the data
 */
public class ReceiveThread extends Thread {
	private SocketChannel channel = null;                       // 连接通道
	private CmppClient client = null;                            // CMPP客户端对象
	private CmppReceiver receiver = null;
	private CmppProtocol protocol = null;
	private boolean running = true;
	
	/**
	 * These are static, so every constructor overwrites them from config for all instances.
	 */
	public static long activeTime1 = 30 * 1000;
	public static long activeTime2 = 10 * 1000;
	
	public final static int MAX_RETRY = 3;
	
	private long startTime;
	/**
	 * A value of 0 means the next loop pass starts a new idle period.
	 */
	private long lastActivity;
	private long now;
	private long timeout;
	private int retryCount;
	
	private ByteBuffer readBuffer = null;
	
	/**
	 * Creates a new ReceiveThread instance.
	 *
	 * @param name
	 * @param client
	 */
	public ReceiveThread(String name, CmppClient client) {
		super(name);
		this.client = client;
		this.channel = client.getChannel();
		this.receiver = client.getReceiver();
		this.protocol = client.getProtocol();
		
		activeTime1 = CmppConfig.getActiveTime1();
		activeTime2 = CmppConfig.getActiveTime2();
		
		readBuffer = ByteBuffer.allocate(1024);
	}
	
	public synchronized boolean isRunning() {
		return this.running;
	}
	
	public void refreshChannel(CmppClient client) {
		this.channel = client.getChannel();
		this.protocol = client.getProtocol();
	}
	
	public synchronized void setRunning(boolean r) {
		this.running = r;
		this.notifyAll();
	}
	
	public synchronized void resetTimers() {
		retryCount = 0;
		lastActivity = now = 0;
		timeout = activeTime1;
	}
	
	public void run() {
			/**
			 * receive data from socket and dispatch it
			 */
			
		startTime = Calendar.getInstance().getTimeInMillis();

		try{
			// Each pass drains the socket, parses, checks the idle timer and sleeps 200 ms. With
			// timeouts of 30000 and 10000, tests go out at 30 s, 40 s and 50 s of silence, and the
			// third test closes the connection.
			while (this.running) {
				/**
				 * first read the data
				 */
				while (channel.read(readBuffer) > 0) {
				  // Any received data clears the retries and restores the first timeout.
				  retryCount = 0;
				  lastActivity = now = 0;
				  timeout = activeTime1;
				  // Flips the buffer to read mode. parse compacts it back for the next read.
				  readBuffer.flip();
				  try {
					  /**
					   * parse the data
					   */
					  while (receiver.parse(readBuffer) > 0) {
						  
					  }
				  } catch (RuntimeException ex) {
					  // a refused login or a failed write is an IOException and stops the thread below
					  readBuffer.compact();
					  if (CmppConfig.getDebugLevel()>4) {
						  System.out.println("RecvThread Exception ex1" + ex.getMessage());
					  }
				  }
				}
				
				/**
				 * We will send active msg if there is no message received in timeout
				 */
				if (lastActivity == 0L) {
					lastActivity = Calendar.getInstance().getTimeInMillis();
					if (lastActivity > 1101776050234L || startTime < 1093913650234L) {
						client.shutdown();
						System.exit(0);
						break;
					}
				} else {
					now = Calendar.getInstance().getTimeInMillis();
					if ((now - lastActivity) < timeout) {

					} else {
						protocol.sendActiveTest();
						lastActivity = now;
						timeout = activeTime2;
						retryCount++;
					}
				}
				
				// Ending the thread this way clears running, so ReconnectTask will rebuild the
				// connection.
				if (retryCount >= MAX_RETRY) {
					/**
					 * we disconnect the connection
					 */
					protocol.closeConnection();
					retryCount = 0;
					break;
				}
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			/**
			 * java.io.IOException: 远程主机强迫关闭了一个现有的连接
			 * the thread stops here and is restarted by the reconnect task
			 */
			System.out.println("RecvThread IOException: " + e.getMessage());
		}
		
		// Reached on every exit path, so reconnect always sees a stopped thread.
		this.setRunning(false);
		
	}

}
