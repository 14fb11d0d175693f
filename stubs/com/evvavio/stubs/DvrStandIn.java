/*
 * Answers loopback HTTP requests on a cached thread pool, logging each path and query in
 * `requests` before the Basic auth check, so `requested` and `count` also see refused calls.
 * `handle` dispatches on the exact path to builders that read or change the public camera and
 * digital-output lists under each list's lock, and PTZ state under the camera's own lock. Playback
 * needs `startsession` first: it hands out a session number whose frames are one second apart. POS
 * records come from the time tick and the terminal string's hash, so a repeated query over the
 * same past range gives the same records.
 */
package com.evvavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * DVR STAND-IN, not the real recorder: a small HTTP server on loopback that answers the requests the
 * app sends to a DVR, computing each answer from the request and its own state (cameras, digital
 * outputs, PTZ positions and presets, playback sessions, and POS transactions made up from the
 * time). Basic auth with the user and password it is given; a wrong pair gets 401.
 *
 * Start: java -cp target/test-classes com.evvavio.stubs.DvrStandIn PORT USER PASSWORD
 */
public class DvrStandIn
{
	public static class CameraInfo
	{
		public final String number;
		public String name;
		public boolean ptz;
		public boolean pos;
		/** "terminal:register;..." of the POS terminals this camera sees. */
		public String posMap;
		public int pan, tilt, zoom, iris, focus;
		public final Map<Integer, int[]> presets = new HashMap<Integer, int[]>();

		public CameraInfo(String number, String name, boolean ptz, boolean pos, String posMap)
		{
			this.number = number;
			this.name = name;
			this.ptz = ptz;
			this.pos = pos;
			this.posMap = posMap;
		}
	}

	public static class DioInfo
	{
		public final String number;
		public final String name;
		public final String cameras;
		public boolean enabled;

		public DioInfo(String number, String name, String cameras, boolean enabled)
		{
			this.number = number;
			this.name = name;
			this.cameras = cameras;
			this.enabled = enabled;
		}
	}

	private static class Session
	{
		final CameraInfo camera;
		final long start;
		final int total;

		Session(CameraInfo camera, long start, int total)
		{
			this.camera = camera;
			this.start = start;
			this.total = total;
		}
	}

	/** A POS transaction every posPeriod seconds on each terminal. */
	public int posPeriod = 10;
	private static final String[] ITEMS = {"Coffee", "Bread", "Milk", "Apples", "Soap", "Juice"};
	private static final String[] CASHIERS = {"Ann", "Bob", "Cid"};

	public final List<CameraInfo> cameras = Collections.synchronizedList(new ArrayList<CameraInfo>());
	public final List<DioInfo> dios = Collections.synchronizedList(new ArrayList<DioInfo>());
	/** Every request's path and query, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Recordings exist from here up to now. */
	public long recordingStart = System.currentTimeMillis() - 24L * 3600 * 1000;
	public String serviceVersion = "8.0.0";
	/** Milliseconds each recorded frame takes to be answered. */
	public volatile int frameDelay = 0;
	/** Sent after the cameras when set: the portsAA element with the DVR's other ports. */
	public String ports = "";

	private final String _user;
	private final String _password;
	private final HttpServer _server;
	private final Map<Integer, Session> _sessions = new HashMap<Integer, Session>();
	private int _nextSession = 1;

	public DvrStandIn(int port, String user, String password) throws IOException
	{
		_user = user;
		_password = password;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
	}

	public CameraInfo camera(String number)
	{
		synchronized (cameras)
		{
			for (CameraInfo c : cameras)
			{
				if (c.number.equals(number))
				{
					return c;
				}
			}
		}
		return null;
	}

	public boolean requested(String prefix)
	{
		synchronized (requests)
		{
			for (String r : requests)
			{
				if (r.startsWith(prefix))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** How many requests so far start with the prefix. */
	public int count(String prefix)
	{
		int n = 0;
		synchronized (requests)
		{
			for (String r : requests)
			{
				n += r.startsWith(prefix) ? 1 : 0;
			}
		}
		return n;
	}

	private static String now(long time)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static long parseTime(String s)
	{
		try
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static Map<String, String> query(String raw) throws IOException
	{
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null)
		{
			return q;
		}
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getRawPath();
			String raw = ex.getRequestURI().getRawQuery();
			requests.add(path + (raw == null ? "" : "?" + raw));
			String expected = "Basic " + Base64.getEncoder().encodeToString((_user + ":" + _password).getBytes("UTF-8"));
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization")))
			{
				send(ex, 401, "text/plain", new byte[0]);
				return;
			}
			Map<String, String> q = query(raw);
			if (path.equals("/xml"))
			{
				send(ex, 200, "text/xml", xml().getBytes("UTF-8"));
			}
			else if (path.equals("/dio"))
			{
				send(ex, 200, "text/xml", dio(q).getBytes("UTF-8"));
			}
			else if (path.equals("/live"))
			{
				live(ex, q);
			}
			else if (path.equals("/ptz"))
			{
				send(ex, ptz(q) ? 200 : 404, "text/plain", "ok".getBytes());
			}
			else if (path.equals("/playback"))
			{
				playback(ex, q);
			}
			else if (path.equals("/pos"))
			{
				send(ex, 200, "text/xml", pos(q).getBytes("UTF-8"));
			}
			else
			{
				send(ex, 404, "text/plain", new byte[0]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	private static String attr(String s)
	{
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private String xml()
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dvr serviceversion=\"" + serviceVersion
				+ "\" time=\"" + now(System.currentTimeMillis()) + "\"><cameras>");
		synchronized (cameras)
		{
			for (CameraInfo c : cameras)
			{
				sb.append("<camera number=\"").append(attr(c.number)).append("\" name=\"").append(attr(c.name))
					.append("\" ptz=\"").append(c.ptz ? 1 : 0).append("\" heatmap=\"0\" substream=\"0\" rapaidstream=\"0\" pos=\"")
					.append(c.pos ? 1 : 0).append("\" pos_terminal2register_map=\"").append(attr(c.posMap)).append("\"/>");
			}
		}
		return sb.append("</cameras>").append(ports).append("</dvr>").toString();
	}

	private String dio(Map<String, String> q)
	{
		StringBuilder sb = new StringBuilder("<dio><DOs>");
		synchronized (dios)
		{
			for (DioInfo d : dios)
			{
				if (d.number.equals(q.get("controldo")))
				{
					d.enabled = "1".equals(q.get("enable"));
				}
				sb.append("<item number=\"").append(attr(d.number)).append("\" name=\"").append(attr(d.name))
					.append("\" cameras=\"").append(attr(d.cameras)).append("\" enabled=\"").append(d.enabled ? 1 : 0).append("\"/>");
			}
		}
		return sb.append("</DOs></dio>").toString();
	}

	private static byte[] jpeg(int width, int height, Color background, String... lines) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		int size = Math.max(8, Math.min(width / 16, height / (lines.length + 1)));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], size / 2, size * (i + 1) + size / 4);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static Color colorOf(CameraInfo c)
	{
		return Color.getHSBColor((c.number.hashCode() % 12) / 12f, 0.6f, 0.45f);
	}

	private void live(HttpExchange ex, Map<String, String> q) throws IOException
	{
		CameraInfo c = camera(q.get("camera"));
		if (c == null)
		{
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		int width = 320;
		int height = 240;
		String[] size = q.getOrDefault("resolution", "").split("x");
		if (size.length == 2)
		{
			try
			{
				width = Math.max(16, Math.min(1920, Integer.parseInt(size[0])));
				height = Math.max(16, Math.min(1920, Integer.parseInt(size[1])));
			}
			catch (NumberFormatException e)
			{
			}
		}
		String ptz = c.ptz ? "PTZ " + c.pan + "," + c.tilt + " Z" + c.zoom + " F" + c.focus + " I" + c.iris : "";
		send(ex, 200, "image/jpeg", jpeg(width, height, colorOf(c), "Camera " + c.number, c.name,
				now(System.currentTimeMillis()), "Q" + q.getOrDefault("quality", ""), ptz));
	}

	/** Moves the camera by the given amounts, or goes to or stores a preset. */
	private boolean ptz(Map<String, String> q)
	{
		CameraInfo c = camera(q.get("camera"));
		if (c == null || !c.ptz)
		{
			return false;
		}
		synchronized (c)
		{
			if (q.containsKey("setpreset"))
			{
				c.presets.put(Integer.parseInt(q.get("setpreset")), new int[] {c.pan, c.tilt, c.zoom, c.iris, c.focus});
			}
			else if (q.containsKey("gotopreset"))
			{
				int[] p = c.presets.getOrDefault(Integer.parseInt(q.get("gotopreset")), new int[5]);
				c.pan = p[0];
				c.tilt = p[1];
				c.zoom = p[2];
				c.iris = p[3];
				c.focus = p[4];
			}
			else
			{
				c.pan += Integer.parseInt(q.getOrDefault("pan", "0"));
				c.tilt += Integer.parseInt(q.getOrDefault("tilt", "0"));
				c.zoom += Integer.parseInt(q.getOrDefault("zoom", "0"));
				c.iris += Integer.parseInt(q.getOrDefault("iris", "0"));
				c.focus += Integer.parseInt(q.getOrDefault("focus", "0"));
			}
		}
		return true;
	}

	/** One recorded frame a second, from recordingStart up to now. */
	private void playback(HttpExchange ex, Map<String, String> q) throws IOException
	{
		String cmd = q.getOrDefault("cmd", "");
		if (cmd.equals("startsession"))
		{
			CameraInfo c = camera(q.get("camera"));
			long from = Math.max(parseTime(q.getOrDefault("from", "")), recordingStart) / 1000 * 1000;
			long to = Math.min(parseTime(q.getOrDefault("to", "")), System.currentTimeMillis());
			if (c == null || parseTime(q.getOrDefault("from", "")) < 0 || to < from)
			{
				send(ex, 200, "text/plain", "result:nodata".getBytes());
				return;
			}
			int session;
			synchronized (_sessions)
			{
				session = _nextSession++;
				_sessions.put(session, new Session(c, from, (int) ((to - from) / 1000) + 1));
			}
			send(ex, 200, "text/plain", ("session:" + session + ",totalframes:" + _sessions.get(session).total + ",result:ok").getBytes());
			return;
		}
		Session s;
		synchronized (_sessions)
		{
			s = _sessions.get(Integer.parseInt(q.getOrDefault("session", "0")));
			if (cmd.equals("endsession"))
			{
				_sessions.remove(Integer.parseInt(q.getOrDefault("session", "0")));
			}
		}
		if (s == null)
		{
			send(ex, 404, "text/plain", new byte[0]);
		}
		else if (cmd.equals("findframe"))
		{
			long frame = (parseTime(q.getOrDefault("time", "")) - s.start) / 1000 + 1;
			send(ex, 200, "text/plain", ("frame:" + Math.max(1, Math.min(s.total, frame)) + ",result:ok").getBytes());
		}
		else if (cmd.equals("getframe"))
		{
			int frame = Integer.parseInt(q.getOrDefault("frame", "0"));
			if (frame < 1 || frame > s.total)
			{
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String time = now(s.start + (frame - 1) * 1000L);
			try
			{
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException e)
			{
			}
			ex.getResponseHeaders().set("Frame-Time", time);
			send(ex, 200, "image/jpeg", jpeg(320, 240, colorOf(s.camera).darker(), "Camera " + s.camera.number,
					s.camera.name, time, "Frame " + frame));
		}
		else
		{
			send(ex, 200, "text/plain", "result:ok".getBytes());
		}
	}

	/**
	 * The transactions of the POS cameras' terminals from `from` up to, not including, the second
	 * `to` (a next page asks with `to` the oldest time already shown), newest first, at most
	 * NumRecords, that meet the given criteria (all of them with AND, any with OR).
	 */
	private String pos(Map<String, String> q)
	{
		List<String[]> terminals = new ArrayList<String[]>();
		synchronized (cameras)
		{
			for (CameraInfo c : cameras)
			{
				if (c.pos && (!q.containsKey("camera") || c.number.equals(q.get("camera"))))
				{
					for (String pair : c.posMap.split(";"))
					{
						if (pair.contains(":"))
						{
							terminals.add(pair.split(":"));
						}
					}
				}
			}
		}
		int max = Integer.parseInt(q.getOrDefault("NumRecords", "10"));
		long from = parseTime(q.getOrDefault("from", ""));
		long to = Math.min(parseTime(q.getOrDefault("to", "")), System.currentTimeMillis());
		StringBuilder sb = new StringBuilder("<pos><POSs>");
		int count = 0;
		for (long tick = (to - 1) / 1000 / posPeriod; count < max && tick * posPeriod * 1000 >= from && tick > 0; tick--)
		{
			for (int t = 0; t < terminals.size() && count < max; t++)
			{
				String[] r = transaction(tick, terminals.get(t)[0], terminals.get(t)[1]);
				if (matches(q, r))
				{
					sb.append("<POS quantity=\"").append(r[0]).append("\" item=\"").append(r[1]).append("\" value_num=\"").append(r[2])
						.append("\" value_char=\"").append(r[3]).append("\" register_num=\"").append(r[4]).append("\" cashier=\"").append(r[5])
						.append("\" receipt_num=\"").append(r[6]).append("\" server_time=\"").append(r[7]).append("\" idx=\"").append(r[8])
						.append("\" terminal_num=\"").append(r[9]).append("\"/>");
					count++;
				}
			}
		}
		return sb.append("</POSs></pos>").toString();
	}

	/** quantity, item, value_num, value_char, register_num, cashier, receipt_num, server_time, idx, terminal_num. */
	private String[] transaction(long tick, String terminal, String register)
	{
		int n = (int) (tick % 1000003) + terminal.hashCode();
		int quantity = 1 + Math.abs(n % 4);
		String item = ITEMS[Math.abs(n % ITEMS.length)];
		String value = String.format("%.2f", quantity * (1.25 + Math.abs(n % ITEMS.length)));
		return new String[] {"" + quantity, item, value, n % 7 == 0 ? "VOID" : "SALE", register, CASHIERS[Math.abs(n % CASHIERS.length)],
			"" + (tick % 100000), now(tick * posPeriod * 1000), terminal + (tick % 1000000), terminal};
	}

	private static boolean matches(Map<String, String> q, String[] r)
	{
		boolean and = !"OR".equals(q.get("andor"));
		String[][] criteria = {{"Quantity", r[0]}, {"Item", r[1]}, {"Action", r[3]}, {"RegisterNo", r[4]}, {"Cashier", r[5]},
			{"ReceiptNo", r[6]}, {"idx", r[8]}, {"TerminalNo", r[9]}};
		int given = 0;
		int met = 0;
		for (String[] c : criteria)
		{
			if (q.containsKey(c[0]))
			{
				given++;
				boolean ok = c[0].equals("Item") ? c[1].toLowerCase().contains(q.get(c[0]).toLowerCase())
						: c[0].equals("RegisterNo") ? stripZeros(c[1]).equals(stripZeros(q.get(c[0]))) : c[1].equals(q.get(c[0]));
				met += ok ? 1 : 0;
			}
		}
		if (q.containsKey("MinValue"))
		{
			given++;
			double v = Double.parseDouble(r[2]);
			met += v >= Double.parseDouble(q.get("MinValue")) && v <= Double.parseDouble(q.getOrDefault("MaxValue", "99999.99")) ? 1 : 0;
		}
		return given == 0 || (and ? met == given : met > 0);
	}

	private static String stripZeros(String s)
	{
		return s.replaceFirst("^0+(?=.)", "");
	}

	public static void main(String[] args) throws Exception
	{
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		dvr.cameras.add(new CameraInfo("1", "Entrance", true, true, "1:0001;2:0002"));
		dvr.cameras.add(new CameraInfo("2", "Office", false, false, ""));
		dvr.cameras.add(new CameraInfo("3", "Yard", true, false, ""));
		dvr.cameras.add(new CameraInfo("4", "Store", false, true, "3:0003"));
		dvr.dios.add(new DioInfo("1", "Door", "1:2", false));
		dvr.dios.add(new DioInfo("2", "Light", "3", true));
		System.out.println("DVR stand-in on 127.0.0.1:" + dvr.getPort());
	}
}
