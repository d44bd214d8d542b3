/*
 * Stand-in for the meeting server, which can't be had. It serves the stand-in protocol library
 * (stubs/native/amProtocolJni.c) over TCP.
 *
 * Run: java stubs/server/MeetingServer.java PORT stubs/server/rooms.txt
 *
 * Frame (both ways): [int kind][int len][payload of len bytes]; all ints 4 bytes little-endian.
 * Names of users and rooms are GBK bytes; file names are UTF-8 bytes.
 * client -> server: 1 LOGIN [int anonymous][int userType][int nameLen][name][int passLen][pass];
 *   2 ENTER_ROOM [int roomID][int passLen][pass]; 3 LOGOUT; 4 CHAT [html]; 5 STATUS [int bit][int set];
 *   6 OPEN_VIDEO [int userID][int channel]; 7 EWB [data]; 8 VOICE [pcm];
 *   9 VIDEO [int channel][int w][int h][rgb565]; 10 DOWNLOAD [int type][int nameLen][name]
 * server -> client: 1 STATUS [int status][data]; 2 EWB [data]; 3 VOICE [int srcID][pcm];
 *   4 VIDEO [int index][int w][int h][rgb565]; 5 SCREEN [int w][int h][rgb565];
 *   6 FILE [int type][int nameLen][name][content]
 * STATUS codes: 1 LoginFailed [byte code] (1 user/password, 2 already online, 4 no such room,
 *   7 room password), 2 LoginInit [int myID], 3 UserLogin USER, 4 UserLogout [int id],
 *   5 UserStatus [int id][int bit][int set], 6 StartVoice, 7 StopVoice, 10 ClassStatus [int modes],
 *   11 HtmlText [html], 12 RoomList [int n]([int id][int nameLen][name][int online][byte locked])*n,
 *   13 VideoCast [int index][int start][int srcID][int channel], 14 USERLIST [int n] USER*n,
 *   16 RoomName [int len][name], 17 ScreenCast [int on], 18 KICKOUT,
 *   0x16 SEND_FILE [int srcID][int 0][int nameLen][name][int size][byte type]
 * USER record: [int id][int userType][int status bits][int channelCount][int nameLen][name]
 *
 * Rooms file (UTF-8), one entry a line; blank lines and lines starting with # are skipped:
 *   id;name;password          a room (empty password = open room)
 *   user;NAME;PASSWORD        a user who must give that password (names not listed log in freely)
 *
 * Host commands, typed on standard input, one a line (<user> = user name or numeric id):
 *   users                              list id, name, room, status bits of logged-in users
 *   file <user|all> <path>             offer a file (SEND_FILE); it is served on DOWNLOAD
 *   page <w> <h> [argbHex]             whiteboard: new blank page (default background FFFFFFFF)
 *   stroke <argbHex> <width> x1 y1 x2 y2 ...   whiteboard: a stroke
 *   jpg <path>                         whiteboard: a JPG picture (FILE type 4)
 *   screen on <imagePath> | screen off start (with that picture) or stop a screen share
 *   voice start|stop <user>            start or stop a user's voice
 *   mode admin|bantext|castvideo|speakfree on|off   set a room mode (all rooms)
 *   kick <user>                        kick a user out of the room
 *   quit                               stop the server
 * Whiteboard, screen and file commands go to every user in a room.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MeetingServer {
	static final Charset GBK = Charset.forName("GBK");
	static final int LOGIN = 1, ENTER_ROOM = 2, LOGOUT = 3, CHAT = 4, STATUS = 5, OPEN_VIDEO = 6, EWB = 7,
			VOICE = 8, VIDEO = 9, DOWNLOAD = 10;
	static final int S_STATUS = 1, S_EWB = 2, S_VOICE = 3, S_VIDEO = 4, S_SCREEN = 5, S_FILE = 6;
	static final int LoginFailed = 1, LoginInit = 2, UserLogin = 3, UserLogout = 4, UserStatus = 5,
			StartVoice = 6, StopVoice = 7, ClassStatus = 10, HtmlText = 11, RoomList = 12, VideoCast = 13,
			USERLIST = 14, RoomName = 16, ScreenCast = 17, KICKOUT = 18, SEND_FILE = 0x16;
	static final String[] MODES = { "admin", "bantext", "castvideo", "speakfree" };

	record Room(int id, String name, String password) {}

	static final class Client {
		final Socket socket;
		final OutputStream out;
		int id, type, status, channels = 1;
		String name;
		boolean loggedIn;
		Room room;
		final int[][] views = new int[2][];	// decode index -> {srcID, channel}

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedOutputStream(socket.getOutputStream());
		}
	}

	/** Payload builder, ints little-endian. */
	static final class Buf {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Buf i(int v) { b.write(v); b.write(v >> 8); b.write(v >> 16); b.write(v >> 24); return this; }
		Buf raw(byte[] d) { b.write(d, 0, d.length); return this; }
		Buf str(byte[] d) { return i(d.length).raw(d); }
		Buf str(String s) { return str(s.getBytes(GBK)); }
		byte[] bytes() { return b.toByteArray(); }
	}

	private final int wantedPort;
	private final Map<Integer, Room> rooms = new LinkedHashMap<>();
	private final Map<String, String> users = new HashMap<>();
	private final List<Client> clients = new ArrayList<>();
	private final Map<String, Path> offered = new HashMap<>();
	private ServerSocket server;
	private int nextId = 1;
	private int modes = 4 | 8;	// RS_CASTVIDEO | RS_SPEAKFREE
	private byte[] screen;	// SCREEN payload while a screen share is on

	public MeetingServer(int port, Path roomsFile) throws IOException {
		wantedPort = port;
		for (String line : Files.readAllLines(roomsFile, StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split(";", -1);
			if (f.length < 3)
				throw new IOException("bad line in rooms file: " + line);
			if (f[0].equals("user")) {
				users.put(f[1], f[2]);
			} else {
				int id = Integer.parseInt(f[0].strip());
				rooms.put(id, new Room(id, f[1], f[2]));
			}
		}
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(wantedPort));
		Thread t = new Thread(this::acceptLoop, "accept");
		t.setDaemon(true);
		t.start();
	}

	public int port() { return server.getLocalPort(); }

	public void close() {
		try { server.close(); } catch (IOException e) { }
		synchronized (this) {
			for (Client c : clients)
				try { c.socket.close(); } catch (IOException e) { }
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				Client c = new Client(s);
				synchronized (this) { clients.add(c); }
				Thread t = new Thread(() -> serve(c), "client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Client c) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
			byte[] hdr = new byte[8];
			while (true) {
				in.readFully(hdr);
				ByteBuffer h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
				int kind = h.getInt(), len = h.getInt();
				if (len < 0 || len > 64 << 20)
					throw new IOException("bad frame length " + len);
				byte[] p = new byte[len];
				in.readFully(p);
				synchronized (this) { handle(c, kind, ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)); }
			}
		} catch (IOException | RuntimeException e) {
			// disconnected or bad frame
		}
		synchronized (this) {
			leave(c);
			clients.remove(c);
		}
		try { c.socket.close(); } catch (IOException e) { }
	}

	private static byte[] bytes(ByteBuffer p, int n) {
		byte[] d = new byte[n];
		p.get(d);
		return d;
	}

	private static byte[] rest(ByteBuffer p) { return bytes(p, p.remaining()); }

	private void handle(Client c, int kind, ByteBuffer p) {
		if (kind == LOGIN) {
			login(c, p);
		} else if (kind == ENTER_ROOM && c.loggedIn) {
			enterRoom(c, p.getInt(), new String(bytes(p, p.getInt()), GBK));
		} else if (kind == LOGOUT) {
			leave(c);
			c.loggedIn = false;
		} else if (c.room == null) {
			if (kind == STATUS)
				c.status = setBit(c.status, p.getInt(0), p.getInt(4));
		} else if (kind == CHAT) {
			toRoom(c, false, S_STATUS, new Buf().i(HtmlText).raw(rest(p)).bytes());
		} else if (kind == STATUS) {
			int bit = p.getInt(), set = p.getInt();
			c.status = setBit(c.status, bit, set);
			toRoom(c, true, S_STATUS, new Buf().i(UserStatus).i(c.id).i(bit).i(set).bytes());
		} else if (kind == OPEN_VIDEO) {
			openVideo(c, p.getInt(), p.getInt());
		} else if (kind == EWB) {
			toRoom(c, false, S_EWB, rest(p));
		} else if (kind == VOICE) {
			toRoom(c, false, S_VOICE, new Buf().i(c.id).raw(rest(p)).bytes());
		} else if (kind == VIDEO) {
			int channel = p.getInt();
			byte[] frame = rest(p);
			for (Client v : clients)
				for (int i = 0; i < 2; i++)
					if (v.room == c.room && v.views[i] != null && v.views[i][0] == c.id && v.views[i][1] == channel)
						send(v, S_VIDEO, new Buf().i(i).raw(frame).bytes());
		} else if (kind == DOWNLOAD) {
			int type = p.getInt();
			String name = new String(bytes(p, p.getInt()), StandardCharsets.UTF_8);
			Path path = offered.get(name);
			if (path == null)
				System.out.println("download of an unknown file: " + name);
			else
				sendFile(c, type, path);
		}
	}

	private static int setBit(int bits, int bit, int set) { return set != 0 ? bits | bit : bits & ~bit; }

	private void login(Client c, ByteBuffer p) {
		boolean anonymous = p.getInt() != 0;
		int type = p.getInt();
		String name = new String(bytes(p, p.getInt()), GBK);
		String pass = new String(bytes(p, p.getInt()), GBK);
		leave(c);
		c.loggedIn = false;
		int code = 0;
		if (!anonymous && (name.isEmpty() || (users.containsKey(name) && !users.get(name).equals(pass))))
			code = 1;
		else if (!anonymous && clients.stream().anyMatch(o -> o.loggedIn && o.name.equals(name)))
			code = 2;
		if (code != 0) {
			send(c, S_STATUS, new Buf().i(LoginFailed).raw(new byte[] { (byte) code }).bytes());
			return;
		}
		c.id = nextId++;
		c.name = anonymous ? "Guest" + c.id : name;
		c.type = type;
		c.status = 0;
		c.loggedIn = true;
		System.out.println("login: " + c.id + " " + c.name);
		Buf b = new Buf().i(RoomList).i(rooms.size());
		for (Room r : rooms.values())
			b.i(r.id()).str(r.name()).i(inRoom(r).size()).raw(new byte[] { (byte) (r.password().isEmpty() ? 0 : 1) });
		send(c, S_STATUS, b.bytes());
	}

	private void enterRoom(Client c, int roomID, String pass) {
		Room r = rooms.get(roomID);
		int code = r == null ? 4 : r.password().equals(pass) ? 0 : 7;
		if (code != 0) {
			send(c, S_STATUS, new Buf().i(LoginFailed).raw(new byte[] { (byte) code }).bytes());
			return;
		}
		leave(c);
		c.room = r;
		System.out.println("enter: " + c.name + " -> " + r.name());
		send(c, S_STATUS, new Buf().i(LoginInit).i(c.id).bytes());
		send(c, S_STATUS, new Buf().i(RoomName).str(r.name()).bytes());
		send(c, S_STATUS, new Buf().i(ClassStatus).i(modes).bytes());
		List<Client> list = inRoom(r);
		Buf b = new Buf().i(USERLIST).i(list.size());
		for (Client o : list)
			b.raw(userRecord(o));
		send(c, S_STATUS, b.bytes());
		toRoom(c, false, S_STATUS, new Buf().i(UserLogin).raw(userRecord(c)).bytes());
		if (screen != null) {
			send(c, S_STATUS, new Buf().i(ScreenCast).i(1).bytes());
			send(c, S_SCREEN, screen);
		}
	}

	private static byte[] userRecord(Client c) {
		return new Buf().i(c.id).i(c.type).i(c.status).i(c.channels).str(c.name).bytes();
	}

	private void openVideo(Client viewer, int srcID, int channel) {
		for (int i = 0; i < 2; i++)
			if (viewer.views[i] != null && viewer.views[i][0] == srcID && viewer.views[i][1] == channel) {
				viewer.views[i] = null;
				send(viewer, S_STATUS, new Buf().i(VideoCast).i(i).i(0).i(srcID).i(channel).bytes());
				return;
			}
		for (int i = 0; i < 2; i++)
			if (viewer.views[i] == null) {
				viewer.views[i] = new int[] { srcID, channel };
				send(viewer, S_STATUS, new Buf().i(VideoCast).i(i).i(1).i(srcID).i(channel).bytes());
				return;
			}
		System.out.println(viewer.name + ": no free video window for user " + srcID + " channel " + channel);
	}

	/** Leaves the room: viewers of c's video get VideoCast stop, the others UserLogout. */
	private void leave(Client c) {
		if (c.room == null)
			return;
		Room r = c.room;
		c.room = null;
		Arrays.fill(c.views, null);
		for (Client o : inRoom(r)) {
			for (int i = 0; i < 2; i++)
				if (o.views[i] != null && o.views[i][0] == c.id) {
					send(o, S_STATUS, new Buf().i(VideoCast).i(i).i(0).i(c.id).i(o.views[i][1]).bytes());
					o.views[i] = null;
				}
			send(o, S_STATUS, new Buf().i(UserLogout).i(c.id).bytes());
		}
		System.out.println("leave: " + c.name + " <- " + r.name());
	}

	private List<Client> inRoom(Room r) {
		return clients.stream().filter(o -> o.room == r).toList();
	}

	private List<Client> inRooms() {
		return clients.stream().filter(o -> o.room != null).toList();
	}

	private void toRoom(Client from, boolean self, int kind, byte[] payload) {
		for (Client o : inRoom(from.room))
			if (self || o != from)
				send(o, kind, payload);
	}

	private static void send(Client c, int kind, byte[] payload) {
		byte[] hdr = new Buf().i(kind).i(payload.length).bytes();
		synchronized (c.out) {
			try {
				c.out.write(hdr);
				c.out.write(payload);
				c.out.flush();
			} catch (IOException e) {
				try { c.socket.close(); } catch (IOException e2) { }
			}
		}
	}

	private void sendFile(Client c, int type, Path path) {
		try {
			byte[] name = path.getFileName().toString().getBytes(StandardCharsets.UTF_8);
			send(c, S_FILE, new Buf().i(type).str(name).raw(Files.readAllBytes(path)).bytes());
		} catch (IOException e) {
			System.out.println("cannot read " + path + ": " + e);
		}
	}

	private Client findUser(String key) {
		for (Client c : clients)
			if (c.loggedIn && (c.name.equals(key) || String.valueOf(c.id).equals(key)))
				return c;
		return null;
	}

	/** Runs one host command and returns its result line(s). */
	public synchronized String command(String line) {
		String[] a = line.strip().split("\\s+");
		try {
			switch (a[0]) {
			case "users": {
				StringBuilder sb = new StringBuilder("ok: " + clients.stream().filter(c -> c.loggedIn).count() + " users");
				for (Client c : clients)
					if (c.loggedIn)
						sb.append(String.format("%n%d %s room=%s status=0x%x", c.id, c.name,
								c.room == null ? "-" : c.room.id() + " " + c.room.name(), c.status));
				return sb.toString();
			}
			case "file": {
				Path path = Paths.get(a[2]);
				if (!Files.isRegularFile(path))
					return "error: no file " + path;
				List<Client> to = a[1].equals("all") ? inRooms() : targets(a[1]);
				if (to == null)
					return "error: no user " + a[1];
				String name = path.getFileName().toString();
				offered.put(name, path);
				byte[] b = new Buf().i(SEND_FILE).i(0).i(0).str(name.getBytes(StandardCharsets.UTF_8))
						.i((int) Files.size(path)).raw(new byte[] { 0 }).bytes();
				to.forEach(c -> send(c, S_STATUS, b));
				return "ok: offered " + name + " to " + to.size() + " user(s)";
			}
			case "page": {
				int argb = a.length > 3 ? (int) Long.parseLong(a[3], 16) : 0xFFFFFFFF;
				byte[] b = new Buf().i(1).i(Integer.parseInt(a[1])).i(Integer.parseInt(a[2])).i(argb).bytes();
				inRooms().forEach(c -> send(c, S_EWB, b));
				return "ok: page sent";
			}
			case "stroke": {
				int n = (a.length - 3) / 2;
				if (n < 1 || (a.length - 3) % 2 != 0)
					return "error: stroke <argbHex> <width> x1 y1 x2 y2 ...";
				Buf b = new Buf().i(2).i((int) Long.parseLong(a[1], 16)).i(Integer.parseInt(a[2])).i(n);
				for (int i = 3; i < a.length; i++)
					b.i(Integer.parseInt(a[i]));
				byte[] d = b.bytes();
				inRooms().forEach(c -> send(c, S_EWB, d));
				return "ok: stroke sent";
			}
			case "jpg": {
				Path path = Paths.get(a[1]);
				if (!Files.isRegularFile(path))
					return "error: no file " + path;
				inRooms().forEach(c -> sendFile(c, 4, path));
				return "ok: jpg sent";
			}
			case "screen": {
				if (a[1].equals("off")) {
					screen = null;
					inRooms().forEach(c -> send(c, S_STATUS, new Buf().i(ScreenCast).i(0).bytes()));
					return "ok: screen off";
				}
				if (!a[1].equals("on"))
					return "error: screen on <imagePath> | screen off";
				BufferedImage img = ImageIO.read(new File(a[2]));
				if (img == null)
					return "error: cannot read image " + a[2];
				int w = img.getWidth(), h = img.getHeight();
				Buf b = new Buf().i(w).i(h);
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						int rgb = img.getRGB(x, y);
						int v = (rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F);
						b.b.write(v);
						b.b.write(v >> 8);
					}
				screen = b.bytes();
				for (Client c : inRooms()) {
					send(c, S_STATUS, new Buf().i(ScreenCast).i(1).bytes());
					send(c, S_SCREEN, screen);
				}
				return "ok: screen on " + w + "x" + h;
			}
			case "voice": {
				Client c = findUser(a[2]);
				if (c == null || !(a[1].equals("start") || a[1].equals("stop")))
					return c == null ? "error: no user " + a[2] : "error: voice start|stop <user>";
				send(c, S_STATUS, new Buf().i(a[1].equals("start") ? StartVoice : StopVoice).bytes());
				return "ok: voice " + a[1] + " " + c.name;
			}
			case "mode": {
				int bit = Arrays.asList(MODES).indexOf(a[1]);
				if (bit < 0)
					return "error: mode admin|bantext|castvideo|speakfree on|off";
				if (!a[2].equals("on") && !a[2].equals("off"))
					return "error: mode admin|bantext|castvideo|speakfree on|off";
				modes = setBit(modes, 1 << bit, a[2].equals("on") ? 1 : 0);
				inRooms().forEach(c -> send(c, S_STATUS, new Buf().i(ClassStatus).i(modes).bytes()));
				return "ok: modes " + modes;
			}
			case "kick": {
				Client c = findUser(a[1]);
				if (c == null)
					return "error: no user " + a[1];
				send(c, S_STATUS, new Buf().i(KICKOUT).bytes());
				leave(c);
				return "ok: kicked " + c.name;
			}
			case "quit":
				close();
				return "ok: bye";
			default:
				return "error: unknown command " + a[0];
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			return "error: bad arguments: " + line;
		} catch (IOException e) {
			return "error: " + e;
		}
	}

	private List<Client> targets(String key) {
		Client c = findUser(key);
		return c == null ? null : List.of(c);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length != 2) {
			System.err.println("usage: java MeetingServer.java PORT ROOMS_FILE");
			System.exit(2);
		}
		MeetingServer s = new MeetingServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		s.start();
		System.out.println("meeting server on port " + s.port());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.isBlank())
				continue;
			System.out.println(s.command(line));
			if (line.strip().equals("quit")) {
				s.close();
				return;
			}
		}
		Thread.currentThread().join();	// standard input closed: serve until the process is stopped
	}
}
