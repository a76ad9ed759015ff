/*
 * Stand-in for the two servers that the app talks to, which can't be had here: the account server
 * (/uca/login.do, calls with method=, in the query or a posted form) and the newsroom server
 * (/newscollect/...). It keeps its accounts and news in memory while it runs and answers the
 * calls that the app makes. The SMS gateway is a plain stand-in too: what would be texted is
 * printed.
 *
 * Start: java -cp target/classes server.NewsroomServer [port]   (port 18089 by default, as the
 * app's strings say)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class NewsroomServer {

	public static final int PORT = 18089;

	/** an account of the account server */
	public static class Account {
		public final int userId;
		public String password;
		public String ticket;

		public Account(int userId, String password) {
			this.userId = userId;
			this.password = password;
		}
	}

	/** a news of the newsroom server; status 0 created, 2 waiting for review, 3 sent back, 4 passed */
	public static class NewsItem {
		public final int newsId;
		public final int userId;
		public final Map<String, String> fields = new HashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public int status;

		public NewsItem(int newsId, int userId) {
			this.newsId = newsId;
			this.userId = userId;
		}
	}

	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	public final Map<Integer, NewsItem> news = new HashMap<Integer, NewsItem>();
	/** the request lines received, method and URI, as an access log keeps them */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** the id of the news added last; ids are not reused after a delete */
	public int lastNewsId;
	private final Random random = new Random();
	private final HttpServer http;

	public NewsroomServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/uca/login.do", exchange -> answer(exchange, account(
				"POST".equals(exchange.getRequestMethod()) ? form(exchange) : query(exchange))));
		http.createContext("/newscollect/news.do", exchange -> answer(exchange, newsQuery(query(exchange))));
		http.createContext("/newscollect/deleteNews.do", exchange -> answer(exchange, deleteNews(query(exchange))));
		http.createContext("/newscollect/addNews.do", exchange -> answer(exchange, addNews(form(exchange))));
		http.createContext("/newscollect/updateNews.do", exchange -> answer(exchange, updateNews(exchange)));
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new NewsroomServer(port);
		System.out.println("Newsroom and account server on http://127.0.0.1:" + port);
	}

	private synchronized String account(Map<String, String> q) {
		String phone = q.get("phoneNumber");
		Account account = accounts.get(phone);
		switch (String.valueOf(q.get("method"))) {
		case "sendSMS":
			String code = String.valueOf(100000 + random.nextInt(900000));
			smsCodes.put(phone, code);
			System.out.println("SMS to " + phone + ": code " + code);
			return "{\"resultCode\":100}";
		case "registUser":
			if (account != null) {
				return "{\"resultCode\":300}";
			}
			String sent = smsCodes.get(phone);
			if (sent == null || q.get("password") == null || q.get("password").isEmpty()) {
				return "{\"resultCode\":400}";
			}
			if (!sent.equals(q.get("codeWord"))) {
				return "{\"resultCode\":200}";
			}
			smsCodes.remove(phone);
			accounts.put(phone, new Account(accounts.size() + 1, q.get("password")));
			return "{\"resultCode\":100}";
		case "appLogin":
			if (account == null) {
				return "{\"resultCode\":300}";
			}
			if (!account.password.equals(q.get("password"))) {
				return "{\"resultCode\":200}";
			}
			account.ticket = UUID.randomUUID().toString();
			return "{\"resultCode\":100,\"userId\":" + account.userId + ",\"ticket\":\""
					+ account.ticket + "\"}";
		case "getPassByPhoneNumber":
			if (account == null) {
				return "{\"State\":200}";
			}
			System.out.println("SMS to " + phone + ": password " + account.password);
			return "{\"State\":100}";
		case "modifyPass":
			if (account == null) {
				return "{\"resultCode\":200}";
			}
			if (!account.password.equals(q.get("oldPassword"))) {
				return "{\"resultCode\":300}";
			}
			account.password = q.get("password");
			return "{\"resultCode\":100}";
		default:
			return "{\"resultCode\":400}";
		}
	}

	private synchronized String newsQuery(Map<String, String> q) {
		if ("getAuditNoById".equals(q.get("action"))) {
			int userId = Integer.parseInt(q.get("userId"));
			Account owner = null;
			for (Account account : accounts.values()) {
				if (account.userId == userId) {
					owner = account;
				}
			}
			if (owner == null || owner.ticket == null || !owner.ticket.equals(q.get("ticket"))) {
				return "{\"result\":\"200\"}";
			}
			int waiting = 0;
			int passed = 0;
			for (NewsItem item : news.values()) {
				if (item.userId == userId && item.status == 2) {
					waiting++;
				} else if (item.userId == userId && item.status == 4) {
					passed++;
				}
			}
			return "{\"result\":\"100\",\"waitAuditNo\":" + waiting + ",\"passAuditNo\":" + passed + "}";
		}
		if ("getStatusById".equals(q.get("action"))) {
			NewsItem item = news.get(Integer.valueOf(String.valueOf(q.get("newsId"))));
			// 100: no such news, the app keeps the state that it shows
			return "{\"status\":" + (item == null ? 100 : item.status) + "}";
		}
		return "{\"result\":\"200\"}";
	}

	private synchronized String deleteNews(Map<String, String> q) {
		return "{\"flag\":" + (news.remove(Integer.valueOf(q.get("newsId"))) != null) + "}";
	}

	private synchronized String addNews(Map<String, String> fields) {
		NewsItem item = new NewsItem(++lastNewsId, Integer.parseInt(fields.get("userId")));
		item.fields.putAll(fields);
		news.put(item.newsId, item);
		return "{\"newsId\":" + item.newsId + "}";
	}

	private String updateNews(HttpExchange exchange) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		Map<String, String> fields = form(exchange, files);
		synchronized (this) {
			NewsItem item = news.get(Integer.valueOf(fields.get("newId")));
			if (item == null) {
				return "{\"result\":-100}";
			}
			item.fields.putAll(fields);
			item.files.putAll(files);
			item.status = 2;
			return "{\"result\":-200}";
		}
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"),
						kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return q;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return form(exchange, new HashMap<String, byte[]>());
	}

	/** a multipart/form-data body: text fields returned, files put into files by file name */
	private static Map<String, String> form(HttpExchange exchange, Map<String, byte[]> files)
			throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9))
				.getBytes(StandardCharsets.ISO_8859_1);
		// the body starts with the delimiter less its leading CRLF
		byte[] text = new byte[body.length + 2];
		text[0] = '\r';
		text[1] = '\n';
		System.arraycopy(body, 0, text, 2, body.length);
		Map<String, String> fields = new HashMap<String, String>();
		int start = indexOf(text, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int end = indexOf(text, delimiter, partStart);
			if (end < 0) {
				break;
			}
			int headerEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(text, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(text, headerEnd + 4, end);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.put(fileName, content);
			} else {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = end;
		}
		return fields;
	}

	private static String attribute(String headers, String key) {
		int at = headers.indexOf("; " + key + "=\"");
		if (at < 0) {
			return null;
		}
		int from = at + key.length() + 4;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private void answer(HttpExchange exchange, String json) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
