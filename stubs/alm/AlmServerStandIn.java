/*
 * Stand-in for the ALM server, not the real one: a small HTTP server on localhost that answers
 * only the qcbin REST calls that AlmFunctions makes, from the users, projects, test instances,
 * runs and steps in stubs/alm-data.txt. Updates are kept in memory and logged on standard output.
 * Start: java stubs/alm/AlmServerStandIn.java [port, default 8090] [data file]
 * The requests carry raw {, }, [ and ] in their query strings, so the requests are read here from
 * a plain socket.
 */
package alm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlmServerStandIn {

	/** A test instance of a test set, with its one run and that run's steps. */
	public static class Instance {
		public final String project, testSet, testId, runId;
		public String status;
		/** Step id to {status, actual}. */
		public final Map<String, String[]> steps = new LinkedHashMap<>();

		Instance(String project, String testSet, String testId, String runId, String status) {
			this.project = project;
			this.testSet = testSet;
			this.testId = testId;
			this.runId = runId;
			this.status = status;
		}
	}

	private static class Reply {
		final int code;
		final String body;
		final List<String> cookies = new ArrayList<>();

		Reply(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private static final String ROOT = "/qcbin/rest/domains/PRODUCTION/projects";
	private static final Pattern PROJECT_CALL = Pattern.compile(ROOT + "/([^/]+)/(test-instances|runs)(?:/([^/]+)/run-steps/?([^/]*))?");

	private final Map<String, String> passwords = new HashMap<>();
	private final List<String> projects = new ArrayList<>();
	public final List<Instance> instances = new ArrayList<>();
	private final Set<String> lwssoTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final ServerSocket server;

	public AlmServerStandIn(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data)) {
			String[] part = line.trim().split("\\s+", 7);
			if (part[0].equals("user")) {
				passwords.put(part[1], part[2]);
			} else if (part[0].equals("project")) {
				projects.add(part[1]);
			} else if (part[0].equals("instance")) {
				// instance <project> <test set id> <test id> <run id> <step ids> <status>
				Instance instance = new Instance(part[1], part[2], part[3], part[4], part[6]);
				for (String step : part[5].split(",")) {
					instance.steps.put(step, new String[] { part[6], "" });
				}
				instances.add(instance);
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	public void start() {
		new Thread(() -> {
			while (!server.isClosed()) {
				// Each connection serves one request and is then closed, where an HTTP/1.1 server
				// normally keeps a connection open for further requests.
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException e) {
					// the socket was closed, or the client went away
				}
			}
		}).start();
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		// Only a Content-Length body is read; a chunked request body, which HTTP/1.1 servers must
		// accept, is read here as empty.
		String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
		Map<String, String> cookies = new HashMap<>();
		for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
			String[] nameValue = cookie.trim().split("=", 2);
			cookies.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}
		String target = request[1];
		int mark = target.indexOf('?');
		String query = mark < 0 ? "" : URLDecoder.decode(target.substring(mark + 1), StandardCharsets.UTF_8);
		Reply reply;
		synchronized (this) {
			reply = answer(request[0], mark < 0 ? target : target.substring(0, mark), query, cookies, body);
		}
		StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.code + " \r\nContent-Type: application/xml\r\nConnection: close\r\n");
		for (String cookie : reply.cookies) {
			head.append("Set-Cookie: ").append(cookie).append("; Path=/\r\n");
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		head.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private Reply answer(String method, String path, String query, Map<String, String> cookies, String body) {
		if (method.equals("POST") && path.equals("/qcbin/authentication-point/alm-authenticate")) {
			String password = passwords.get(unescape(tag(body, "user")));
			if (password == null || !password.equals(unescape(tag(body, "password")))) {
				return new Reply(401, "");
			}
			return withCookie(new Reply(200, ""), "LWSSO_COOKIE_KEY", lwssoTokens);
		}
		if (path.equals("/qcbin/rest/site-session")) {
			if (!lwssoTokens.contains(cookies.get("LWSSO_COOKIE_KEY"))) {
				return new Reply(401, "");
			}
			if (method.equals("PUT")) {
				return withCookie(new Reply(200, ""), "LWSSO_COOKIE_KEY", lwssoTokens);
			}
			Reply created = withCookie(new Reply(201, ""), "QCSession", sessions);
			created.cookies.add("XSRF-TOKEN=" + UUID.randomUUID());
			return created;
		}
		if (!sessions.contains(cookies.get("QCSession"))) {
			return new Reply(401, "");
		}
		if (path.equals("/qcbin/rest/is-authenticated")) {
			return new Reply(200, "");
		}
		if (path.equals(ROOT)) {
			StringBuilder xml = new StringBuilder("<Projects>");
			for (String project : projects) {
				xml.append("<Project Name=\"").append(project).append("\"/>");
			}
			return new Reply(200, xml.append("</Projects>").toString());
		}
		Matcher call = PROJECT_CALL.matcher(path);
		if (!call.matches() || !projects.contains(call.group(1))) {
			return new Reply(404, "");
		}
		String testSet = queryValue(query, "cycle-id"), testId = queryValue(query, "test-id");
		List<Instance> found = new ArrayList<>();
		for (Instance instance : instances) {
			boolean inQuery = instance.testSet.equals(testSet) && (testId == null || instance.testId.equals(testId));
			if (instance.project.equals(call.group(1)) && (call.group(3) == null ? inQuery : instance.runId.equals(call.group(3)))) {
				found.add(instance);
			}
		}
		if (found.isEmpty() && (method.equals("PUT") || call.group(3) != null)) {
			return new Reply(404, "");
		}
		List<String[]> rows = new ArrayList<>();
		if (call.group(3) != null) {
			Map<String, String[]> steps = found.get(0).steps;
			String stepId = call.group(4);
			if (method.equals("PUT") && steps.containsKey(stepId)) {
				String[] step = { field(body, "status"), field(body, "actual") };
				steps.put(stepId, step);
				System.out.println("Updated " + call.group(1) + " run " + call.group(3) + " step " + stepId + ": " + step[0] + ", " + step[1]);
			} else if (method.equals("PUT") || !stepId.isEmpty()) {
				return new Reply(404, "");
			}
			for (Map.Entry<String, String[]> step : steps.entrySet()) {
				if (stepId.isEmpty() || stepId.equals(step.getKey())) {
					rows.add(new String[] { "id", step.getKey(), "status", step.getValue()[0], "actual", step.getValue()[1] });
				}
			}
			return new Reply(200, entities("run-step", rows));
		}
		for (Instance instance : found) {
			if (call.group(2).equals("runs")) {
				rows.add(new String[] { "id", instance.runId, "cycle-id", instance.testSet, "test-id", instance.testId });
				continue;
			}
			if (method.equals("PUT")) {
				instance.status = field(body, "status");
				System.out.println("Updated " + instance.project + " test set " + instance.testSet + " test " + instance.testId + ": " + instance.status);
			}
			rows.add(new String[] { "cycle-id", instance.testSet, "test-id", instance.testId, "status", instance.status });
		}
		return new Reply(200, entities(call.group(2).equals("runs") ? "run" : "test-instance", rows));
	}

	private static Reply withCookie(Reply reply, String name, Set<String> live) {
		String token = UUID.randomUUID().toString();
		live.add(token);
		reply.cookies.add(name + "=" + token);
		return reply;
	}

	/** Each row holds field names and values in turn. */
	private static String entities(String type, List<String[]> rows) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Entities TotalResults=\"" + rows.size() + "\">");
		for (String[] row : rows) {
			xml.append("<Entity Type=\"").append(type).append("\"><Fields>");
			for (int i = 0; i < row.length; i += 2) {
				xml.append("<Field Name=\"").append(row[i]).append("\"><Value>").append(escape(row[i + 1])).append("</Value></Field>");
			}
			xml.append("</Fields></Entity>");
		}
		return xml.append("</Entities>").toString();
	}

	private static String queryValue(String query, String name) {
		return find(query, name + "\\[([^\\]]*)\\]");
	}

	private static String field(String body, String name) {
		return unescape(find(body, "<Field Name=\"" + name + "\">\\s*<Value>(.*?)</Value>"));
	}

	private static String tag(String xml, String name) {
		return find(xml, "<" + name + ">(.*?)</" + name + ">");
	}

	private static String find(String text, String regex) {
		Matcher value = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		return value.find() ? value.group(1) : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String text) {
		return text == null ? "" : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	public static void main(String[] args) throws IOException {
		AlmServerStandIn standIn = new AlmServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				Path.of(args.length > 1 ? args[1] : "stubs/alm-data.txt"));
		standIn.start();
		System.out.println("ALM stand-in listening on http://localhost:" + standIn.port() + "/");
	}
}
