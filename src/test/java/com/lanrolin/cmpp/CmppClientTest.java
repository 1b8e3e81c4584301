/*
 * Plays the gateway on a loopback ServerSocket bound to the configured gateway address and port,
 * so the client connects to the test itself. Each test reads what the client writes through read()
 * and checks fields at fixed byte offsets of the CMPP layout. Gateway replies are built with
 * message() and handed to a CmppReceiver. The anonymous CmppSms records its hooks in calls and
 * bodies. The order of setup matters: listen first, restart the client so it connects, then accept
 * its link.
 */
package com.lanrolin.cmpp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * drives the client's parts against a gateway on a loopback socket, behind the expiry check
 */
public class CmppClientTest {
	private ServerSocket server;
	private Socket smg;
	private DataInputStream in;
	/**
	 * Hook names in call order; entry 0 holds "init", so hooks raised by a test start at index 1.
	 */
	private List<String> calls = new ArrayList<String>();
	private List<byte[]> bodies = new ArrayList<byte[]>();
	
	/**
	 * Overrides only the hooks, recording each call and the body passed to it, so tests can see
	 * what the receiver dispatched.
	 */
	private CmppSms client = new CmppSms() {
		public void init() {
			calls.add("init");
		}
		public void preExit() {
			calls.add("preExit");
		}
		public void doDeliver(int seqId, byte[] data) {
			calls.add("doDeliver " + seqId);
			bodies.add(data);
		}
		public void doQueryResp(int seqId, byte[] data) {
			calls.add("doQueryResp " + seqId);
			bodies.add(data);
		}
	};
	
	@Before
	public void connect() throws IOException {
		CmppConfig.load();
		// A backlog of 1 is enough because each test has at most one pending connect at a time.
		server = new ServerSocket(CmppConfig.getSmgPort(), 1, InetAddress.getByName(CmppConfig.getSmgIp()));
		client.restartClient(false);
		smg = server.accept();
		// Every read() fails with SocketTimeoutException after 2 seconds; assertNothingSent relies
		// on this.
		smg.setSoTimeout(2000);
		in = new DataInputStream(smg.getInputStream());
	}
	
	@After
	public void close() throws IOException {
		// Passing null restores the system time zone after the login test moved it.
		TimeZone.setDefault(null);
		client.shutdown();
		smg.close();
		server.close();
	}
	
	/** the next message the gateway reads */
	private ByteBuffer read() throws IOException {
		// The first int on the wire is Total_Length, so the array is sized for the whole message.
		byte[] m = new byte[in.readInt()];
		// Writing the length back into bytes 0 to 3 keeps each offset equal to its offset on the
		// wire, for example Command_Id at 4.
		ByteBuffer.wrap(m).putInt(m.length);
		in.readFully(m, 4, m.length - 4);
		return ByteBuffer.wrap(m);
	}
	
	private static String string(ByteBuffer b, int position, int length) throws IOException {
		// Removing every NUL drops the padding of fixed-length fields whichever side it is on: a
		// 10-octet Service_Id holding "HELP" gives "HELP".
		return new String(b.array(), position, length, "GBK").replace("\0", "");
	}
	
	private static ByteBuffer message(int commandId, int seqId, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(12 + body.length);
		// Total_Length counts the 12-byte header. The flip leaves the buffer ready for parse to
		// read from position 0.
		b.putInt(12 + body.length).putInt(commandId).putInt(seqId).put(body);
		b.flip();
		return b;
	}
	
	private void assertNothingSent() throws IOException {
		// Passes only when the read times out; any complete message within 2 seconds fails the
		// test.
		try {
			read();
			fail("a message was sent");
		} catch (SocketTimeoutException e) {
		}
	}
	
	@Test
	public void loginCarriesAuthenticatorAndAnswerOpensSending() throws Exception {
		client.setCanSend(false);
		// log in in the afternoon: the stamp's hour is of the 24 hour clock
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - hour)));
		assertTrue(client.getProtocol().sendConnect() >= 0);
		ByteBuffer b = read();
		assertEquals(39, b.getInt(0));
		assertEquals(1, b.getInt(4));
		assertEquals("901234", string(b, 12, 6));
		// The MMDDHHMMSS stamp is sent as an int, so a leading zero is lost; %010d restores it,
		// and characters 4 to 5 are the hour.
		String timestamp = String.format("%010d", b.getInt(35));
		// On a 12 hour clock the hour would read "03". ">= 15" still passes if the hour ticks over
		// between login and check.
		assertTrue(timestamp, timestamp.substring(4, 6).compareTo("15") >= 0);
		// The expected authenticator is MD5 over corp id, nine NULs, password and stamp, using the
		// test settings 901234 and abcd. It sits at bytes 18 to 33, between the 6-octet source and
		// the version byte.
		byte[] auth = MessageDigest.getInstance("MD5").digest(("901234\0\0\0\0\0\0\0\0\0abcd" + timestamp).getBytes());
		assertArrayEquals(auth, Arrays.copyOfRange(b.array(), 18, 34));
		assertEquals(0x20, b.get(34));
		
		CmppReceiver receiver = new CmppReceiver(client);
		// An 18-byte CONNECT_RESP body is status, 16 authenticator bytes and version. All zeros
		// means status 0, which opens sending.
		receiver.parse(message(0x80000001, b.getInt(8), new byte[18]));
		assertTrue(client.getCanSend());
		byte[] refused = new byte[18];
		// A nonzero status (here 3) makes parse throw.
		refused[0] = 3;
		try {
			receiver.parse(message(0x80000001, 2, refused));
			fail("refused login accepted");
		} catch (IOException e) {
			assertEquals("Connect error!", e.getMessage());
		}
	}
	
	@Test
	public void submitIsWrittenInTheLayoutOfVersion2() throws IOException {
		client.sendSubmitMsg(7, 1, 1, 1, 0, "HELP", "02", "10", "0", "link", new String[] {"13900000001", "13900000002"}, "hi", null);
		ByteBuffer b = read();
		// The 126 bytes are the fixed body fields; each destination adds 21 and the content 2.
		// Total 182 = 12 + 126 + 42 + 2.
		assertEquals(12 + 126 + 2 * 21 + 2, b.getInt(0));
		assertEquals(4, b.getInt(4));
		assertEquals(7, b.getLong(12));
		assertEquals("HELP", string(b, 24, 10));
		// Offset 58 is Msg_Fmt. A null msgformat gives 15, so "hi" is encoded in GBK.
		assertEquals(15, b.get(58));
		assertEquals("901234", string(b, 59, 6));
		assertEquals("02", string(b, 65, 2));
		assertEquals("10", string(b, 67, 6));
		assertEquals("1065800001", string(b, 107, 21));
		assertEquals(2, b.get(128));
		// The second destination starts at 129 + 21, just after the first.
		assertEquals("13900000002", string(b, 150, 21));
		assertEquals(2, b.get(171));
		assertEquals("hi", string(b, 172, 2));
		assertEquals("link", string(b, 174, 8));
	}
	
	@Test
	public void version3WritesItsOwnLayouts() throws IOException {
		CmppProtocolV3 protocol = new CmppProtocolV3(client);
		protocol.sendConnect();
		assertEquals(0x30, read().get(34));
		protocol.sendAck(42, 9, 0);
		// In version 3 the ack is 12 + 8 Msg_Id + 4 Result; in version 2 it is 21.
		assertEquals(24, read().getInt(0));
		
		protocol.submit(7, 1, 1, 1, 0, "HELP", "02", "10", "0", "link", new String[] {"13900000001", "13900000002"}, "hi", null);
		// This protocol object has its own queue, which the send thread never polls, so the SUBMIT
		// is taken back here instead of being read from the socket.
		ByteBuffer b = protocol.nextMsg();
		// Version 3 adds 12 for the Fee_terminal_Id (32 instead of 21, plus a type byte), one type
		// byte after the destinations, and 12 more for a 20-octet LinkID. Every later field
		// shifts, so Msg_Fmt moves from 58 to 70.
		assertEquals(12 + 126 + 12 + 2 * 32 + 1 + 2 + 12, b.getInt(0));
		assertEquals(15, b.get(70));
		assertEquals("1065800001", string(b, 119, 21));
		assertEquals(2, b.get(140));
		assertEquals("13900000002", string(b, 173, 32));
		assertEquals(2, b.get(206));
		assertEquals("hi", string(b, 207, 2));
		assertEquals("link", string(b, 209, 20));
		
		protocol.submit(8, 1, 1, 0, 0, "HELP", "02", "10", "0", "", new String[] {"13900000001"}, "hi", "8");
		b = protocol.nextMsg();
		assertEquals(8, b.get(70));
		assertEquals(4, b.get(174));
		// Format 8 selects UTF-16BE, so "hi" takes 4 bytes. With one 32-octet destination, its
		// length byte lands at 174.
		assertEquals("hi", new String(b.array(), 175, 4, "UTF-16BE"));
	}
	
	@Test
	public void restartSpeaksTheConfiguredVersionOnTheNewLink() throws IOException {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("v3"));                   // sms_v3.properties: cmppversion=3
		try {
			client.restartClient(false);
		} finally {
			Locale.setDefault(locale);
		}
		// The restart opens a second connection; the old socket is dropped and the new one
		// accepted.
		smg.close();
		smg = server.accept();
		smg.setSoTimeout(2000);
		in = new DataInputStream(smg.getInputStream());
		client.getProtocol().sendConnect();
		assertEquals(0x30, read().get(34));
		client.sendSubmitMsg(7, 1, 1, 1, 0, "HELP", "02", "10", "0", "link", new String[] {"13900000001"}, "hi", null);
		// 197 bytes: the version 3 layout with a single 32-octet destination.
		assertEquals(12 + 126 + 12 + 32 + 1 + 2 + 12, read().getInt(0));
	}
	
	@Test
	public void queuedMessagesWaitWhileSendingIsClosedOrPaused() throws IOException {
		client.setCanSend(false);
		assertFalse(client.getCanSend());
		// Sequence 99 is set by the test, so the message read later can be identified as this
		// queued buffer.
		client.addMsg(message(0x00000008, 99, new byte[0]));
		assertNothingSent();
		client.setSendPause(true);
		client.setCanSend(true);
		assertNothingSent();
		// Clearing the pause wakes the waiting send thread, so the queued message goes out within
		// the read timeout.
		client.setSendPause(false);
		assertEquals(99, read().getInt(8));
	}
	
	@Test
	public void queryIsSentAndItsAnswerReachesTheClient() throws IOException {
		client.sendQueryMsg("20261211", 1, "HELP");
		ByteBuffer b = read();
		assertEquals(39, b.getInt(0));
		assertEquals(6, b.getInt(4));
		assertEquals("20261211", string(b, 12, 8));
		assertEquals(1, b.get(20));
		assertEquals("HELP", string(b, 21, 10));
		
		// The reply reuses the query's Sequence_Id; its 51-byte body is passed to the hook
		// unchanged.
		new CmppReceiver(client).parse(message(0x80000006, b.getInt(8), new byte[51]));
		assertEquals("doQueryResp " + b.getInt(8), calls.get(1));
		assertEquals(51, bodies.get(0).length);
	}
	
	@Test
	public void deliveryIsAcknowledgedAndReachesTheClient() throws IOException {
		// 73 bytes is a version 2 DELIVER body with empty content. Only Msg_Id is set, in the
		// first 8 bytes.
		byte[] body = new byte[73];
		ByteBuffer.wrap(body).putLong(123456789L);
		new CmppReceiver(client).parse(message(0x00000005, 42, body));
		ByteBuffer ack = read();
		// 21 = 12 header + 8 Msg_Id + 1 Result. Sequence 42 is echoed from the DELIVER.
		assertEquals(21, ack.getInt(0));
		assertEquals(0x80000005, ack.getInt(4));
		assertEquals(42, ack.getInt(8));
		assertEquals(123456789L, ack.getLong(12));
		assertEquals(0, ack.get(20));
		assertEquals("doDeliver 42", calls.get(1));
		assertArrayEquals(body, bodies.get(0));
	}
	
	@Test
	public void activeTestAndTerminateCloseTheLink() throws IOException {
		client.getProtocol().sendActiveTest();
		ByteBuffer b = read();
		assertEquals(12, b.getInt(0));
		assertEquals(8, b.getInt(4));
		client.getProtocol().closeConnection();
		b = read();
		assertEquals(2, b.getInt(4));
		assertTrue(b.getInt(8) > 0);
		assertFalse(client.getChannel().isOpen());
		// -1 means the client closed its end after TERMINATE.
		assertEquals(-1, in.read());
	}
	
	@Test
	public void hooksRunAndSettingsAreRead() {
		assertEquals("init", calls.get(0));
		assertEquals("1065800001", CmppSms.getValue("spcode"));
		assertEquals(30000, CmppConfig.getActiveTime1());
		assertEquals(10000, CmppConfig.getActiveTime2());
		client.exit();
		assertEquals("preExit", calls.get(1));
	}
	
	@Test
	public void testSubmitThreadSubmitsItsSample() throws Exception {
		// Allows 8 seconds here, instead of 2, for the submit thread's first message.
		smg.setSoTimeout(8000);
		new TestSubmitThread(client).start();
		ByteBuffer b = read();
		assertEquals(4, b.getInt(4));
		assertEquals("13000000001", string(b, 129, 21));
		// With one destination at 129, the length byte is at 150 and the content starts at 151.
		assertEquals("i love you!", string(b, 151, 11));
	}
	
	@Test
	public void parseDispatchesWholeMessagesAndKeepsAPartOne() throws IOException {
		ByteBuffer b = ByteBuffer.allocate(200);
		b.put(message(0x80000006, 1, new byte[51])).put(message(0x80000006, 2, new byte[51]));
		// Two whole 63-byte messages, then only the first 20 bytes of a third, whose header claims
		// 63.
		b.put(message(0x80000006, 3, new byte[51]).array(), 0, 20);
		b.flip();
		assertEquals(0, new CmppReceiver(client).parse(b));
		assertEquals("[init, doQueryResp 1, doQueryResp 2]", calls.toString());
		// Position 20 shows the 20 bytes of the partial message were kept at the front for the
		// next read.
		assertEquals(20, b.position());
		
		b.flip();
		// The 20 bytes hold a full header but fewer bytes than its Total_Length, so readFrom
		// returns 0 and leaves position at 0.
		assertEquals(0, new CmppMessage().readFrom(b));
		assertEquals(0, b.position());
	}
	
	@Test
	public void debugOutputShowsMessagesInAndOut() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new CmppReceiver(client).parse(message(0x80000006, 5, new byte[51]));
			client.getProtocol().sendActiveTest();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("<---  Command_Id=0x80000006 Sequence_Id=5"));
		// Command_Id is printed with Integer.toHexString, so 8 shows as "0x8" with no leading
		// zeros.
		assertTrue(printed.toString().contains("--->  Command_Id=0x8 "));
	}
}
