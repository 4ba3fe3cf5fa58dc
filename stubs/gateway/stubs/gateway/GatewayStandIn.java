/*
 * Serves the gateway's XML calls over HTTP on the loopback address, answering each request while
 * holding this object's lock. getPortalUser checks the password and maps a new random id to the
 * user. Every other call must send that id in gg_userinstanceid, or it gets 401. From there the
 * code lists the applications with generated icons, opens numbered sessions on host1 for launches,
 * lists, connects to and destroys sessions, and releases logins. A call it cannot answer,
 * including a connect to a host taken down, gets 404. An empty body is sent with length -1.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the gateway server (a server that hands out sessions on other machines, which is
 * not rebuilt): a small HTTP server on 127.0.0.1 that answers the requests GatewayConnection sends,
 * keeping real bookkeeping of logins and open sessions for the users and published applications it
 * is given. The hosts it names are 127.0.0.1, where the engine stand-in plays the session.
 *
 * Run on its own: java stubs.gateway.GatewayStandIn PORT USER:PASSWORD[,USER:PASSWORD...] APP[,APP...]
 */
public class GatewayStandIn {
	static final String BASE = "/go-global/web/";

	/** An open session of a user on a host. */
	public static class Session {
		public final String hostId;
		public final String id;
		public final String itemPath;

		Session(String hostId, String id, String itemPath) {
			this.hostId = hostId;
			this.id = id;
			this.itemPath = itemPath;
		}
	}

	private final HttpServer server;
	private final Map<String, String> passwords;
	private final List<String> applications;
	private final Map<String, String> logins = new HashMap<String, String>();
	private final Map<String, List<Session>> sessions = new HashMap<String, List<Session>>();
	private final Set<String> hostsDown = new HashSet<String>();
	private int nextSessionId = 1;

	public GatewayStandIn(int port, Map<String, String> passwords, List<String> applications) throws IOException {
		this.passwords = passwords;
		this.applications = applications;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The sessions the user has open now. */
	public synchronized List<Session> sessionsOf(String user) {
		List<Session> open = sessions.get(user);
		return open == null ? new ArrayList<Session>() : new ArrayList<Session>(open);
	}

	/** Opens a session for the user as a launch would, e.g. one left suspended from before. */
	public synchronized Session openSession(String user, String application) {
		Session session = new Session("host1", Integer.toString(nextSessionId++), application);
		sessions.computeIfAbsent(user, u -> new ArrayList<Session>()).add(session);
		return session;
	}

	/** Takes a host down: its sessions are still listed, but the gateway can no longer connect to them. */
	public synchronized void takeHostDown(String hostId) {
		hostsDown.add(hostId);
	}

	public synchronized boolean isLoggedIn(String user) {
		return logins.containsValue(user);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.startsWith(BASE) ? path.substring(BASE.length()) : "";
		int status;
		String body = "";
		synchronized (this) {
			if (call.equals("getPortalUser")) {
				String user = header(exchange, "gg_userName");
				String password = header(exchange, "gg_userpassword");
				if (user != null && password != null && password.equals(passwords.get(user))) {
					String portalId = UUID.randomUUID().toString();
					logins.put(portalId, user);
					status = 200;
					body = "<rsp><user id=\"" + xml(user) + "\">" + portalId + "</user></rsp>";
				} else {
					status = 401;
				}
			} else {
				String user = logins.get(header(exchange, "gg_userinstanceid"));
				if (user == null) {
					status = 401;
				} else {
					status = 200;
					body = answer(call, user, exchange);
					if (body == null) {
						status = 404;
						body = "";
					}
				}
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	/** The body for a logged-in user's call; null when there is nothing for it. */
	private String answer(String call, String user, HttpExchange exchange) throws IOException {
		if (call.equals("getAllPortalItems")) {
			StringBuilder icons = new StringBuilder("<iconList>");
			StringBuilder items = new StringBuilder("<item>");
			for (int i = 0; i < applications.size(); i++) {
				String name = applications.get(i);
				String iconId = "icon" + i;
				icons.append("<icon><size>32</size><id>").append(iconId).append("</id><hostId>host1</hostId><base64Encoded>")
						.append(Base64.getEncoder().encodeToString(icon(i))).append("</base64Encoded></icon>");
				items.append("<entry type=\"publishedItemShortcut\" fileType=\"application\" groupId=\"group1\" groupName=\"Applications\"")
						.append(" hostName=\"host1\" iconListId=\"").append(iconId).append("\" iconThumbnailId=\"").append(iconId)
						.append("\" iconTileId=\"").append(iconId).append("\" id=\"item").append(i).append("\" itemUrl=\"/")
						.append(xml(name)).append("\" name=\"").append(xml(name)).append("\"/>");
			}
			return "<items>" + icons + "</iconList>" + items + "</item></items>";
		}
		if (call.equals("launchPublishedItem")) {
			String itemId = header(exchange, "gg_itemid");
			int index = itemId != null && itemId.startsWith("item") ? parse(itemId.substring(4)) : -1;
			if (index < 0 || index >= applications.size()) {
				return null;
			}
			Session session = openSession(user, applications.get(index));
			return "<rsp><hostid>" + session.hostId + "</hostid><sessionid>" + session.id + "</sessionid>"
					+ connection(user, session) + "<itempath>" + xml(session.itemPath) + "</itempath></rsp>";
		}
		if (call.equals("host/getSessions")) {
			StringBuilder list = new StringBuilder("<sessions>");
			for (Session session : sessionsOf(user)) {
				list.append("<session hostid=\"").append(session.hostId).append("\" id=\"").append(session.id).append("\"/>");
			}
			return list.append("</sessions>").toString();
		}
		Session session = find(user, header(exchange, "gg_hostid"), header(exchange, "gg_sessionid"));
		if (call.equals("ws/connectClient") && session != null && !hostsDown.contains(session.hostId)) {
			return "<rsp>" + connection(user, session) + "</rsp>";
		}
		if (call.equals("host/destroyHostSession") && session != null) {
			sessions.get(user).remove(session);
			return "";
		}
		if (call.equals("releasePortalUser")) {
			logins.remove(header(exchange, "gg_userinstanceid"));
			return "";
		}
		return null;
	}

	private String connection(String user, Session session) {
		return "<hostAddr>127.0.0.1</hostAddr><authority>" + xml(user) + "@gateway</authority><credentials>"
				+ Base64.getEncoder().encodeToString((user + ":" + session.hostId + ":" + session.id).getBytes()) + "</credentials>";
	}

	private Session find(String user, String hostId, String id) {
		for (Session session : sessionsOf(user)) {
			if (session.hostId.equals(hostId) && session.id.equals(id)) {
				return session;
			}
		}
		return null;
	}

	/** A 32x32 PNG holding one solid shape, its colour varying with the application. */
	static byte[] icon(int index) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(index * 0.3f, 0.7f, 0.9f));
		g.fillOval(2, 2, 28, 28);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String header(HttpExchange exchange, String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> users = new LinkedHashMap<String, String>();
		for (String pair : args[1].split(",")) {
			int colon = pair.indexOf(':');
			users.put(pair.substring(0, colon), pair.substring(colon + 1));
		}
		List<String> applications = new ArrayList<String>();
		for (String name : args[2].split(",")) {
			applications.add(name);
		}
		GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), users, applications);
		gateway.start();
		System.out.println("Gateway stand-in on 127.0.0.1:" + gateway.port());
	}
}
