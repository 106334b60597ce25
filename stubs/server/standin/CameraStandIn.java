/*
 * Stand-in for the IP camera, a device this machine lacks. It plays the camera's part of the
 * protocol the SDK defines: one TCP port serves the binary protocol (told apart by its magic)
 * and the HTTP CGI; UDP port 10000 answers the LAN search. It draws its own MJPEG frames,
 * codes a tone as IMA ADPCM, and keeps what it was sent so that a test can ask it.
 *
 * Run: java -cp target/test-classes standin.CameraStandIn <port> <user> <password> <id> <alias>
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class CameraStandIn {
	static final int MAGIC = 0x118B3305;
	static final String KEY = "BLOWFISH_KEY_PLACEHOLDER";
	static final int[][] SIZES = { { 128, 96 }, { 160, 112 }, { 160, 120 }, { 176, 114 }, { 320, 240 }, { 352, 288 },
			{ 640, 480 }, { 704, 576 }, { 720, 576 }, { 800, 600 }, { 1024, 768 }, { 1280, 720 } };
	static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
			60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
			494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
			3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	static final int[] INDEX_ADJUST = { -1, -1, -1, -1, 2, 4, 6, 8 };

	public final String user, password, id, alias;
	public final Map<String, String> params = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	// what the camera was sent
	public final List<String> cgi = new CopyOnWriteArrayList<String>();
	public final List<String> setParams = new CopyOnWriteArrayList<String>();
	public final List<int[]> ptz = new CopyOnWriteArrayList<int[]>();
	public final List<Short> talkSamples = Collections.synchronizedList(new ArrayList<Short>());
	public volatile int videoFrames, audioPackets, sessions;
	public volatile boolean videoOn, audioOn, talkOn;

	private final long startMillis = System.currentTimeMillis();
	private final ServerSocket server;
	private DatagramSocket search;
	public final List<Session> open = new CopyOnWriteArrayList<Session>();

	public CameraStandIn(int port, String user, String password, String id, String alias) throws IOException {
		this.user = user;
		this.password = password;
		this.id = id;
		this.alias = alias;
		String[] values = { id, "6", "5", "4", "2", "0", "0", "0", "0", "1024", "512", "256", "128", "25", "15", "10",
				"5", "50", "30", "20", "10", "0", "0", "0", "0", "1", "2", "3", "4" };
		String[] kinds = { "resolution", "codec", "bitrate", "fps", "gop", "rate_ctrl", "quality" };
		params.put("id", values[0]);
		for (int k = 0; k < kinds.length; k++)
			for (int s = 1; s <= 4; s++)
				params.put("stream" + s + "_" + kinds[k], values[1 + k * 4 + s - 1]);
		params.put("max_streams_number", "4");
		params.put("alarm", "0");
		server = new ServerSocket();
		// Binds to loopback only, so unlike a camera on the LAN, which answers on its own network
		// address, it can be reached only from this machine.
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	public static void main(String[] args) throws Exception {
		CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		camera.start();
		System.out.println("camera stand-in on 127.0.0.1:" + camera.port());
	}

	public int port() {
		return server.getLocalPort();
	}

	public CameraStandIn start() {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					daemon(() -> serve(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
		try {
			search = new DatagramSocket(null);
			search.setReuseAddress(true);
			search.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 10000));
			daemon(this::answerSearch);
		} catch (IOException e) {
			System.out.println("camera stand-in: no LAN search (" + e + ")");
		}
		return this;
	}

	public void close() throws IOException {
		server.close();
		if (search != null)
			search.close();
		for (Session session : open)
			session.socket.close();
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	int tick() {
		return (int) ((System.currentTimeMillis() - startMillis) / 10);
	}

	// signals an alarm change (op 13) to every session
	public void alarm(int value) throws IOException {
		params.put("alarm", "" + value);
		for (Session session : open)
			session.send(13, list(new String[] { "alarm" }, new String[] { "" + value }));
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] first = new byte[4];
			in.readFully(first);
			if (le(first, 0, 4) == MAGIC) {
				Session session = new Session(socket);
				open.add(session);
				sessions++;
				try {
					session.run(in, first);
				} finally {
					open.remove(session);
					session.stopAll();
				}
			} else {
				http(socket, in, new String(first, StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// the peer closed
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void http(Socket socket, InputStream in, String start) throws IOException {
		StringBuilder head = new StringBuilder(start);
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0)
				break;
			head.append((char) c);
		}
		String target = head.toString().split(" ")[1];
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (target.contains("?"))
			for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		cgi.add(target.replaceFirst("^/", ""));
		boolean authorized = user.equals(query.get("user")) && password.equals(query.get("pwd"));
		byte[] body = ("var id='" + id + "';\nvar alias='" + alias + "';\n").getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(((authorized ? "HTTP/1.0 200 OK" : "HTTP/1.0 401 Unauthorized") + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private void answerSearch() {
		byte[] buf = new byte[64];
		while (!search.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				search.receive(packet);
				if (packet.getLength() < 5 || (buf[0] & 0xFF) != 0xb4 || buf[4] != 0)
					continue;
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				answer.write(new byte[] { (byte) 0xb4, (byte) 0x9a, 0x70, 0x4d, 0x01 });
				for (String field : new String[] { id, "1.0.0", "1.0.0", alias }) {
					answer.write(field.length());
					answer.write(field.getBytes(StandardCharsets.US_ASCII));
				}
				byte[] ip = { 127, 0, 0, 1 }, mask = { (byte) 255, 0, 0, 0 };
				for (byte[] address : new byte[][] { ip, mask })
					answer.write(address);
				answer.write(0);
				for (byte[] address : new byte[][] { ip, mask, ip, ip, ip })
					answer.write(address);
				answer.write(new byte[] { (byte) port(), (byte) (port() >> 8), 0 });
				answer.write(new byte[4]);
				byte[] data = answer.toByteArray();
				search.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	public class Session {
		final Socket socket;
		volatile boolean video, audio;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(int op, byte[] body) throws IOException {
			byte[] packet = new byte[10 + body.length];
			put(packet, 0, MAGIC, 4);
			put(packet, 4, op, 2);
			put(packet, 6, body.length, 4);
			System.arraycopy(body, 0, packet, 10, body.length);
			socket.getOutputStream().write(packet);
			socket.getOutputStream().flush();
		}

		void stopAll() {
			video = audio = false;
			videoOn = audioOn = talkOn = false;
		}

		void run(DataInputStream in, byte[] first) throws IOException {
			byte[] header = new byte[10];
			System.arraycopy(first, 0, header, 0, 4);
			in.readFully(header, 4, 6);
			while (true) {
				int op = le(header, 4, 2);
				byte[] body = new byte[le(header, 6, 4)];
				in.readFully(body);
				handle(op, body);
				in.readFully(header);
				if (le(header, 0, 4) != MAGIC)
					return;
			}
		}

		void handle(int op, byte[] body) throws IOException {
			switch (op) {
			case 0:
				byte[] cipher = blowfish(Cipher.ENCRYPT_MODE, cString(id));
				send(1, concat(new byte[] { (byte) (id.length() + 1) }, cipher));
				break;
			case 2:
				int userLength = (body[0] + 7) / 8 * 8;
				String u = plain(blowfish(Cipher.DECRYPT_MODE, slice(body, 1, userLength)));
				String p = plain(blowfish(Cipher.DECRYPT_MODE, slice(body, 2 + userLength, body.length - 2 - userLength)));
				send(3, new byte[] { (byte) (user.equals(u) && password.equals(p) ? 0 : 1) });
				break;
			case 5:
			case 7: {
				List<String> names = names(body);
				String[] values = new String[names.size()];
				for (int i = 0; i < values.length; i++)
					values[i] = params.containsKey(names.get(i)) ? params.get(names.get(i)) : "";
				byte[] list = list(names.toArray(new String[0]), values);
				byte[] answer = new byte[5 + list.length];
				put(answer, 1, list.length, 4);
				System.arraycopy(list, 0, answer, 5, list.length);
				send(op + 1, answer);
				break;
			}
			case 9: {
				List<String> names = names(body), values = values(body);
				for (int i = 0; i < names.size(); i++) {
					params.put(names.get(i), values.get(i));
					setParams.add(names.get(i) + "=" + values.get(i));
				}
				send(10, new byte[] { 0 });
				break;
			}
			case 11:
				send(12, new byte[] { 0 });
				break;
			case 14:
				send(15, new byte[] { 0 });
				startVideo(Math.max(1, Math.min(4, le(body, 0, 4))));
				break;
			case 16:
				video = false;
				videoOn = false;
				break;
			case 18:
				send(19, new byte[] { 0 });
				startAudio();
				break;
			case 20:
				audio = false;
				audioOn = false;
				break;
			case 22:
				send(23, new byte[] { 0 });
				talkOn = true;
				break;
			case 24:
				talkOn = false;
				break;
			case 25: {
				int[] state = { (short) le(body, 13, 2), body[15] & 0xFF };
				for (int i = 0; i < (body.length - 24) * 2; i++)
					talkSamples.add((short) decode((body[24 + i / 2] >> (i % 2 * 4)) & 0xF, state));
				break;
			}
			case 26:
				ptz.add(new int[] { le(body, 0, 4), le(body, 4, 4) });
				send(27, new byte[] { 0 });
				break;
			default:
				break;
			}
		}

		void startVideo(int stream) {
			video = true;
			videoOn = true;
			int[] size = SIZES[Integer.parseInt(params.get("stream" + stream + "_resolution"))];
			daemon(() -> {
				int frame = 0;
				while (video && !socket.isClosed()) {
					try {
						byte[] jpeg = jpeg(size[0], size[1], frame++);
						byte[] body = new byte[17 + jpeg.length];
						body[1] = Byte.parseByte(params.get("stream" + stream + "_resolution"));
						body[2] = (byte) stream;
						body[4] = 1;
						put(body, 5, tick(), 4);
						put(body, 9, (int) (System.currentTimeMillis() / 1000), 4);
						put(body, 13, jpeg.length, 4);
						System.arraycopy(jpeg, 0, body, 17, jpeg.length);
						send(17, body);
						videoFrames++;
						Thread.sleep(100);
					} catch (Exception e) {
						return;
					}
				}
			});
		}

		void startAudio() {
			audio = true;
			audioOn = true;
			daemon(() -> {
				int[] state = { 0, 0 };
				int seq = 0, sample = 0;
				while (audio && !socket.isClosed()) {
					try {
						byte[] body = new byte[24 + 160];
						put(body, 1, ++seq, 4);
						put(body, 5, tick(), 4);
						put(body, 9, (int) (System.currentTimeMillis() / 1000), 4);
						put(body, 13, state[0], 2);
						body[15] = (byte) state[1];
						put(body, 16, 164, 4);
						put(body, 20, state[0], 2);
						put(body, 22, state[1], 2);
						for (int i = 0; i < 320; i++, sample++)
							body[24 + i / 2] |= encode(tone(sample), state) << (i % 2 * 4);
						send(21, body);
						audioPackets++;
						Thread.sleep(40);
					} catch (Exception e) {
						return;
					}
				}
			});
		}
	}

	// the stand-in's tone: 500 Hz at 8 kHz
	public static short tone(int sample) {
		return (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000.0));
	}

	static int encode(int value, int[] state) {
		int step = STEPS[state[1]], diff = value - state[0], code = 0;
		if (diff < 0) {
			code = 8;
			diff = -diff;
		}
		for (int bit = 4, s = step; bit > 0; bit >>= 1, s >>= 1)
			if (diff >= s) {
				code |= bit;
				diff -= s;
			}
		decode(code, state);
		return code;
	}

	static int decode(int code, int[] state) {
		int step = STEPS[state[1]];
		int diff = (step >> 3) + ((code & 4) != 0 ? step : 0) + ((code & 2) != 0 ? step >> 1 : 0)
				+ ((code & 1) != 0 ? step >> 2 : 0);
		state[0] = Math.max(-32768, Math.min(32767, state[0] + ((code & 8) != 0 ? -diff : diff)));
		state[1] = Math.max(0, Math.min(88, state[1] + INDEX_ADJUST[code & 7]));
		return state[0];
	}

	static byte[] jpeg(int width, int height, int frame) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(frame * 40 % 256, 80, 160));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect(frame * 8 % width, height / 3, 8, height / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// name/value list: [count 4] then per pair [name length 4][name][value length 4][value]
	static byte[] list(String[] names, String[] values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] number = new byte[4];
		put(number, 0, names.length, 4);
		out.write(number, 0, 4);
		for (int i = 0; i < names.length; i++)
			for (String item : new String[] { names[i], values[i] }) {
				byte[] bytes = item.getBytes(StandardCharsets.UTF_8);
				put(number, 0, bytes.length, 4);
				out.write(number, 0, 4);
				out.write(bytes, 0, bytes.length);
			}
		return out.toByteArray();
	}

	static List<String> items(byte[] body, int which) {
		List<String> items = new ArrayList<String>();
		int pos = 4;
		for (int i = 0; i < le(body, 0, 4); i++)
			for (int k = 0; k < 2; k++) {
				int length = le(body, pos, 4);
				if (k == which)
					items.add(new String(body, pos + 4, length, StandardCharsets.UTF_8));
				pos += 4 + length;
			}
		return items;
	}

	static List<String> names(byte[] body) {
		return items(body, 0);
	}

	static List<String> values(byte[] body) {
		return items(body, 1);
	}

	static byte[] blowfish(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "Blowfish"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] cString(String text) {
		byte[] block = new byte[(text.length() + 8) / 8 * 8];
		System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, block, 0, text.length());
		return block;
	}

	static String plain(byte[] data) {
		int end = 0;
		while (end < data.length && data[end] != 0)
			end++;
		return new String(data, 0, end, StandardCharsets.US_ASCII);
	}

	static byte[] slice(byte[] data, int from, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, from, part, 0, length);
		return part;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static int le(byte[] data, int pos, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = value << 8 | (data[pos + i] & 0xFF);
		return value;
	}

	static void put(byte[] data, int pos, int value, int length) {
		for (int i = 0; i < length; i++)
			data[pos + i] = (byte) (value >> (8 * i));
	}
}
