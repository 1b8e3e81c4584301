package com.lanrolin.cmpp;

public class TestSubmitThread extends Thread {
	CmppClient client = null;
	
	public TestSubmitThread(CmppClient client) {
		this.client = client;
	}
	
	/**
	 * wait 5 seconds for login message's response and then send submit msg
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// wait 5s for response of login
			Thread.sleep(5000);
			// Sends one single-part message (pktotal 1, pknumber 1) to one destination. The result
			// is ignored.
			String[] desttermid = {"13000000001"};
			System.out.println("sendSubmitMsg: 13000000000");
			client.sendSubmitMsg(0, 1, 1, 0, 0, "13000000000", "ZXYT", "55", "01", "350", desttermid, "i love you!", null);
		} catch (InterruptedException e) {
		}
	}
}
