/*
 * Public subclass of CmppClient. It exposes the package-private controls and maps the lifecycle
 * hooks onto init, preExit and postExit. startServer runs startClient, and shutdown reaches
 * CmppClient.shutdown through exit, which in turn calls back into preExit and postExit.
 */
package com.lanrolin.cmpp;

import java.nio.ByteBuffer;

public class CmppSms extends CmppClient {
	public CmppSms() {
	}
	
	/**
	 * Being private, this does not override CmppClient's method; doDeliver and doQueryResp below
	 * call this copy.
	 */
	private void handleMessage(int seqId, byte[] data) {
		
	}
	
	public synchronized int addMsg(ByteBuffer b) {
		return super.addMsg(b);
	}
	
	public boolean getCanSend() {
		return super.getCanSend();
	}
	
	public void onInit() {
		this.init();
	}
	
	public void onPreExit() {
		this.preExit();
	}
	
	public void onPostExit() {
		this.postExit();
	}
	
	public void init() {
		
	}
	
	public void preExit() {
		
	}
	
	public void postExit() {
		
	}
	
	/**
	 * Calls super.shutdown directly, because this.shutdown calls exit and would recurse.
	 */
	public void exit() {
		super.shutdown();
	}
	
	public void doDeliver(int seqId, byte[] data) {
		/**
		 * handle the message, do nothing here
		 */
		handleMessage(seqId, data);
	}

	public void doQueryResp(int seqId, byte[] data) {
		handleMessage(seqId, data);
	}

	public void shutdown() {
		this.exit();
	}
	
	public int sendQueryMsg(String queryTime, int queryType, String queryCode) {
		return super.sendQueryMsg(queryTime, queryType, queryCode);
	}

	public int sendSubmitMsg(long msgId, int pktotal, int pknumber, int registered_delivery, int msglevel, String serviceid, String feetype, String feecode, String fixedfee, String linkId, String[] desttermid, String msgcontent, String msgformat) {
		return super.sendSubmitMsg(msgId, pktotal, pknumber, registered_delivery, msglevel, serviceid, feetype, feecode, fixedfee, linkId, desttermid, msgcontent, msgformat);
	}

	public static String getValue(String key) {
		return CmppConfig.lookupProperty(key);
	}
	
	public synchronized void setSendPause(boolean pause) {
		super.setSendPause(pause);
	}

	public synchronized void setCanSend(boolean canSend) {
		super.setCanSend(canSend);
	}
	
	public void startServer() {
		super.startClient();
	}
	
}
