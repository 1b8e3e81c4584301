/*
 * A stand-in for the operator's short message gateway (SMG/ISMG), not a real gateway: it lets the
 * client log in, submit, query and receive deliveries on this machine. It answers the client's
 * CMPP 2.0 or 3.0 messages (the version of its CONNECT), prints each message in and out on a line,
 * and sends a DELIVER to each logged-in client for every "deliver PHONE TEXT" typed on its input.
 * Run: java stubs/SmgStub.java [path of sms.properties]
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SmgStub extends Thread {
	static Properties props = new Properties();
	static List<SmgStub> links = new CopyOnWriteArrayList<SmgStub>();      // logged-in clients
	static AtomicInteger msgIds = new AtomicInteger(), submits = new AtomicInteger(), users = new AtomicInteger();
	static AtomicInteger deliverResps = new AtomicInteger();                // every SUBMIT is answered 0

	Socket socket;
	DataOutputStream out;
	boolean v3 = false;
	int sequenceId = 0;

	SmgStub(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	public static void main(String[] args) throws Exception {
		props.load(new FileInputStream(args.length > 0 ? args[0] : "src/main/resources/sms.properties"));
		int port = Integer.parseInt(props.getProperty("smgport"));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("SMG stub listening on port " + port);
		new Thread() {
			public void run() {
				readConsole();
			}
		}.start();
		while (true) {
			new SmgStub(server.accept()).start();
		}
	}

	static void readConsole() {
		try {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = console.readLine()) != null) {
				String[] word = line.trim().split(" ", 3);
				if (word.length == 3 && word[0].equals("deliver")) {
					for (SmgStub link : links) {
						link.deliver(word[1], word[2]);
					}
				} else {
					System.out.println("usage: deliver PHONE TEXT");
				}
			}
		} catch (IOException e) {
			System.out.println("console: " + e.getMessage());
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] m = new byte[in.readInt()];
				ByteBuffer.wrap(m).putInt(m.length);
				in.readFully(m, 4, m.length - 4);
				print("<---  ", m);
				if (!handle(ByteBuffer.wrap(m))) {
					break;
				}
			}
		} catch (Exception e) {
			System.out.println("link closed: " + e);
		}
		links.remove(this);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * answer one message, false when the link is to close
	 */
	boolean handle(ByteBuffer b) throws Exception {
		int command = b.getInt(4);
		int seq = b.getInt(8);
		b.position(12);
		int terminal = v3 ? 32 : 21;
		switch (command) {
			case 0x00000001:
				String source = string(b, 6);
				byte[] auth = new byte[16];
				b.get(auth);
				v3 = b.get() == 0x30;
				String timestamp = String.format("%010d", b.getInt());
				byte[] expected = md5((props.getProperty("corpid") + "\0\0\0\0\0\0\0\0\0" + props.getProperty("sppasswd") + timestamp).getBytes());
				// A wrong source address and a wrong authenticator both give status 3 in this
				// stub, whereas CMPP assigns 2 to an illegal source address and 3 to a failed
				// authentication.
				int status = source.equals(props.getProperty("corpid")) && Arrays.equals(auth, expected) ? 0 : 3;
				ByteBuffer r = ByteBuffer.allocate(24);
				result(r, status);
				r.put(md5(concat(Arrays.copyOf(r.array(), r.position()), auth, props.getProperty("sppasswd").getBytes())));
				r.put((byte) (v3 ? 0x30 : 0x20));
				send(0x80000001, seq, r);
				System.out.println("CONNECT from " + source + (status == 0 ? " accepted" : " refused"));
				if (status == 0) {
					links.add(this);
				}
				return status == 0;
			case 0x00000004:
				b.position(24);
				String serviceId = string(b, 10);
				b.position(b.position() + 1 + terminal + (v3 ? 3 : 2));
				int format = b.get();
				b.position(b.position() + 6 + 2 + 6 + 17 + 17);
				String srcId = string(b, 21);
				String[] dest = new String[b.get()];
				for (int i = 0; i < dest.length; i++) {
					dest[i] = string(b, terminal);
				}
				if (v3) {
					b.get();
				}
				byte[] content = new byte[b.get() & 0xff];
				b.get(content);
				System.out.println("SUBMIT Service_Id=" + serviceId + " Src_Id=" + srcId + " Dest=" + Arrays.toString(dest) + " Msg_Fmt=" + format + " Content=" + new String(content, format == 8 ? "UTF-16BE" : "GBK"));
				submits.incrementAndGet();
				users.addAndGet(dest.length);
				// Msg_Id here is a plain counter shared with DELIVER, whereas CMPP builds Msg_Id
				// from time, gateway code and sequence. The result is always 0, whatever the
				// SUBMIT holds.
				r = ByteBuffer.allocate(12).putLong(msgIds.incrementAndGet());
				result(r, 0);
				send(0x80000004, seq, r);
				return true;
			case 0x00000006:
				r = ByteBuffer.allocate(51);
				r.put(b.array(), 12, 19);
				// Every SUBMIT is counted as successful, and the wait and failure counters are
				// always 0. A real gateway reports its actual counts.
				r.putInt(submits.get()).putInt(users.get()).putInt(submits.get()).putInt(0).putInt(0).putInt(deliverResps.get()).putInt(0).putInt(0);
				send(0x80000006, seq, r);
				return true;
			case 0x00000008:
				send(0x80000008, seq, ByteBuffer.allocate(1).put((byte) 0));
				return true;
			case 0x00000002:
				send(0x80000002, seq, ByteBuffer.allocate(0));
				return false;
			case 0x80000005:
				long msgId = b.getLong();
				System.out.println("DELIVER_RESP Msg_Id=" + msgId + " Result=" + (v3 ? b.getInt() : b.get()));
				deliverResps.incrementAndGet();
				return true;
		}
		return true;
	}

	/**
	 * send an MO text from phone to the SP's spcode
	 */
	void deliver(String phone, String text) throws IOException {
		byte[] content = text.getBytes("GBK");
		ByteBuffer r = ByteBuffer.allocate(150 + content.length);
		r.putLong(msgIds.incrementAndGet());
		put(r, props.getProperty("spcode"), 21);
		put(r, "", 10);
		r.put((byte) 0).put((byte) 0).put((byte) 15);
		put(r, phone, v3 ? 32 : 21);
		if (v3) {
			r.put((byte) 0);
		}
		r.put((byte) 0).put((byte) content.length).put(content);
		put(r, "", v3 ? 20 : 8);
		send(0x00000005, ++sequenceId, r);
	}

	synchronized void send(int command, int seq, ByteBuffer body) throws IOException {
		byte[] m = new byte[12 + body.position()];
		ByteBuffer.wrap(m).putInt(m.length).putInt(command).putInt(seq).put(body.array(), 0, body.position());
		print("--->  ", m);
		out.write(m);
		out.flush();
	}

	void result(ByteBuffer r, int result) {
		if (v3) {
			r.putInt(result);
		} else {
			r.put((byte) result);
		}
	}

	static void print(String prefix, byte[] m) {
		ByteBuffer b = ByteBuffer.wrap(m);
		StringBuilder s = new StringBuilder(prefix);
		s.append(String.format("Command_Id=0x%x Sequence_Id=%d Total_Length=%d Body=", b.getInt(4), b.getInt(8), m.length));
		for (int i = 12; i < m.length; i++) {
			s.append(String.format("%02x", m[i]));
		}
		System.out.println(s);
	}

	static String string(ByteBuffer b, int length) {
		byte[] s = new byte[length];
		b.get(s);
		return new String(s).trim();
	}

	static void put(ByteBuffer b, String s, int length) {
		b.put(Arrays.copyOf(s.getBytes(), length));
	}

	static byte[] concat(byte[] a, byte[] b, byte[] c) {
		byte[] r = Arrays.copyOf(a, a.length + b.length + c.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		System.arraycopy(c, 0, r, a.length + b.length, c.length);
		return r;
	}

	static byte[] md5(byte[] input) throws Exception {
		return MessageDigest.getInstance("MD5").digest(input);
	}
}
