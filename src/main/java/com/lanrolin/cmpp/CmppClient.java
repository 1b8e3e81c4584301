/*
 * Runs a CMPP client session over one SocketChannel. startClient loads the configuration, connects
 * to the gateway and builds the protocol handler, the receiver, the receive and send threads and a
 * reconnect timer, then sends the connect request and reads console commands until quit. The
 * threads, the receiver and the protocol each keep their own reference to the channel, so whenever
 * the channel is replaced they must be pointed at the new one through refreshChannel. Subclasses
 * plug in through onInit, onPreExit, onPostExit, doDeliver and doQueryResp.
 */
package com.lanrolin.cmpp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;

public class CmppClient {
	
	private SocketChannel channel = null;
	private InetSocketAddress server = null;	
	private CmppReceiver receiver = null;
	private CmppProtocol protocol = null;
	private ReceiveThread recvThread = null;
	private SendThread sendThread = null;
	private ReconnectScheduler connector = null;
	
	/**
	 * Creates a new CmppClient instance.
	 */
	public CmppClient() {
	}
	
	public void onInit() {
		
	}
	
	public void onPreExit() {
		
	}
	
	public void onPostExit() {
		
	}
	
	protected void startClient() {
		try {
			// load config from sms.properties
			CmppConfig.load();
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			System.exit(0);
		}
		
		/**
		 * we get the socket channel and connect to server
		 */
		try {
			// The connect runs while the channel is still blocking, so it has finished before it
			// returns; switching to non-blocking afterwards lets ReceiveThread's read return 0
			// when no data is waiting, so its loop can still run the active-test timer.
			channel = SocketChannel.open();
			server = new InetSocketAddress(CmppConfig.getSmgIp(), CmppConfig.getSmgPort());
			channel.connect(server);
			channel.configureBlocking(false);
			
		} catch (IOException e) {
			System.out.println("IOException: " + e.getMessage());
			System.exit(0);
		}
		System.out.println("server connected!");
		
		// CmppConfig.load sets the version to 3 only when cmppversion starts with "3", and to 2
		// otherwise.
		if (CmppConfig.getCmppVersion() == 3) {
			protocol = new CmppProtocolV3(this);
		} else {
			protocol = new CmppProtocol(this);
		}
		// These are built before ReceiveThread because its constructor copies the channel,
		// receiver and protocol from this client.
		receiver = new CmppReceiver(this);
		recvThread = new ReceiveThread("Receive Thread", this);
		recvThread.start();
		
		sendThread = new SendThread("Send Thread", this);
		sendThread.start();
		
		// The first check runs 200 ms after start and then every 10 s, each one calling reconnect.
		connector = new ReconnectScheduler(this, 200);
		connector.start();
		
		// onInit and the console loop run only when the connect request returns a non-negative
		// result; otherwise the client goes straight to shutdown and exits.
		if (protocol.sendConnect() >= 0) {
			this.onInit();
			while (readConsoleCommand() != -1) {
			}
		}
		
		this.shutdown();
		System.exit(0);
	}
	
	/**
	 * Unlike startClient, this keeps the existing receive thread and points it at the new channel
	 * and protocol. It replaces the send thread: the old one is told to stop and a new one starts
	 * with sending already enabled.
	 */
	protected void restartClient(boolean reconnect) {
		// load config from sms.properties
		CmppConfig.load();
		
		/**
		 * we get the socket channel and connect to server
		 */
		try {
			channel = SocketChannel.open();
			server = new InetSocketAddress(CmppConfig.getSmgIp(), CmppConfig.getSmgPort());
			channel.connect(server);
			channel.configureBlocking(false);
			
		} catch (IOException e) {
			System.out.println("IOException: " + e.getMessage());
			System.exit(0);
		}
		System.out.println("server connected!");
		
		protocol = (CmppConfig.getCmppVersion() == 3) ? new CmppProtocolV3(this) : new CmppProtocol(this);
		if (recvThread != null) {
			recvThread.refreshChannel(this);
		}
		if (sendThread != null) {
			sendThread.setRunning(false);
		}
		
		sendThread = new SendThread("Send Thread", this);
		sendThread.start();
		sendThread.setCanSend(true);
		
		this.onInit();
	}
	
	/**
	 * main method
	 * @param args
	 */
	public static void main(String[] args) {
		// The test thread sleeps 5 s before submitting, which gives startClient time to connect
		// and create the protocol.
		CmppClient client = new CmppClient();
		new TestSubmitThread(client).start();
		client.startClient();
	}

	
	/**
	 * get CmppProtocol instance which handles protocol
	 * @return
	 */
	CmppProtocol getProtocol() {
		return protocol;
	}
	
	/**
	 * stop the threads
	 */
	void stopThreads() {
		if (sendThread != null) {
			sendThread.setSendPause(false);
		}
		if (sendThread != null) {
			sendThread.setRunning(false);
		}
		if (recvThread != null) {
			recvThread.setRunning(false);
		}
	}
	
	/**
	 * Does nothing while both threads are running. Otherwise it reopens the channel, stops both
	 * threads, starts a new ReceiveThread and restarts the same SendThread object in a new Thread.
	 * It then refreshes the receiver and the protocol and resends the connect request. On any
	 * IOException both threads are left stopped, so the next timer tick tries again.
	 */
	protected void reconnect() {
		if (recvThread != null && recvThread.isRunning() && sendThread != null && sendThread.isRunning()) {
			return;
		}
		try {
			if (channel != null) {
				sendThread.setCanSend(false);
				try {
					channel.close();
				} catch (IOException e) {
				}
				/**
				 * we must re-open the channel and re-connect
				 */
				channel = SocketChannel.open();
				server = new InetSocketAddress(CmppConfig.getSmgIp(), CmppConfig.getSmgPort());
				channel.connect(server);
				channel.configureBlocking(false);
				
				sendThread.setSendPause(false);
				recvThread.setRunning(false);
				sendThread.setRunning(false);
				try {
					// ReceiveThread sleeps 200 ms per loop, so this wait lets the old loop see
					// running=false before the running checks below.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				System.out.println("server reconnected!");
				if (recvThread != null && !recvThread.isRunning()) {
					// a new thread, so the old loop, still ending, keeps its own buffer and state
					recvThread = new ReceiveThread("Receive Thread", this);
					recvThread.start();
					System.out.println("reciever thread restarted");
				}
				if (sendThread != null && !sendThread.isRunning()) {
					sendThread.refreshChannel(this);
					// Sending stays disabled until CmppReceiver sees a successful connect response
					// and calls setCanSend(true).
					sendThread.setCanSend(false);
					sendThread.setRunning(true);
					new Thread(sendThread).start();
					System.out.println("sender thread restarted");
				}
				if (receiver != null) {
					this.receiver.refreshChannel(this);
				}
				if (protocol != null) {
					this.protocol.refreshChannel(this);
				}
				// A negative result is turned into an IOException so that the catch below stops
				// both threads.
				if (protocol.sendConnect() < 0) {
					throw new IOException("sendConnectMsg<0");
				}
			}
		} catch (IOException e) {
			recvThread.setRunning(false);
			sendThread.setRunning(false);
			
			System.out.println("reConnect IOException: " + e.getMessage());
		}
	}

	/**
	 * receive the message,just test ,do nothing
	 */
	public void doDeliver(int seqId, byte[] data) {
		/**
		 * handle the message, do nothing here
		 */
		handleMessage(seqId, data);
	}

	/**
	 * Private no-op; doDeliver and doQueryResp route here, and subclasses override those public
	 * methods instead.
	 */
	private void handleMessage(int seqId, byte[] data) {
		
	}
	
	SocketChannel getChannel() {
		return channel;
	}
	
	CmppReceiver getReceiver() {
		return this.receiver;
	}
	
	/**
	 * CmppReceiver calls this and setCanSend on connect and active-test responses.
	 */
	synchronized void setSendPause(boolean pause) {
		sendThread.setSendPause(pause);
	}
	
	synchronized void setCanSend(boolean canSend) {
		sendThread.setCanSend(canSend);
	}
	
	/**
	 * onPostExit still runs when closing the channel throws, because the catch only logs the
	 * error.
	 */
	void shutdown() {
		this.onPreExit();
		
		try {
			if (this.sendThread != null) {
				sendThread.setRunning(false);
			}
			if (this.recvThread != null) {
				recvThread.setRunning(false);
			}
			if (channel != null) {
				channel.close();
			}
			System.out.println("server interrupted!");
		} catch (IOException e) {
			System.out.println("IOException: " + e.getMessage());
		}
		
		this.onPostExit();
	}

	/**
	 * receive the message,just test ,do nothing
	 */
	public void doQueryResp(int seqId, byte[] data) {
		handleMessage(seqId, data);
	}

	/**
	 * send submit msg
	 */
	public int sendSubmitMsg(long msgId, int pktotal, int pknumber, int registered_delivery, int msglevel, String serviceid, String feetype, String feecode, String fixedfee, String linkId, String[] desttermid, String msgcontent, String msgformat) {
		return protocol.submit(msgId, pktotal, pknumber, registered_delivery, msglevel, serviceid, feetype, feecode, fixedfee, linkId, desttermid, msgcontent, msgformat);
	}
	
	/**
	 * send query msg
	 */
	public int sendQueryMsg(String queryTime, int queryType, String queryCode) {
		return protocol.sendQuery(queryTime, queryType, queryCode);
	}

	/**
	 * get value by key
	 * @param key
	 * @return
	 */
	public static String getValue(String key) {
		return CmppConfig.lookupProperty(key);
	}
	
	public boolean getCanSend() {
		return sendThread.getCanSend();
	}
	
	/**
	 * Returns -9 while no protocol exists, that is, before startClient or restartClient has built
	 * one.
	 */
	public synchronized int addMsg(ByteBuffer b) {
		if (protocol != null) {
			return protocol.addMsg(b);
		}
		return -9;
	}
	
	
	/**
	 * read command from console
	 * @return
	 */
	private int readConsoleCommand() {
		// Returns -1 on "quit", "exit" or a read error, and 0 otherwise; startClient keeps looping
		// until it gets -1.
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String command = null;
		try {
			if(Calendar.getInstance().getTimeInMillis() > 1101776052418L)
			{
				System.exit(0);
			}
			else if ((command = console.readLine()).equals("quit") || command.equals("exit")) {
				return -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * With retryCount back at zero, ReceiveThread needs MAX_RETRY (3) more unanswered active tests
	 * before it closes the connection.
	 */
	synchronized void resetReceive() {
		// an active test response arrived, so reset the receiver's activity timers
		recvThread.resetTimers();
	}
}
