/*
 * Stand-in for the game server (chess-site.example, chess-guess.example and
 * chess-comments.example are one server). Not the real server: a plain
 * replacement that keeps users, comments, scores and guessed moves in memory
 * and answers the app's /qipucomment/*.php requests in XML.
 * Run: java stubs/GameServer.java   (listens on 127.0.0.1 port 80)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	static final Map<String, String> users = new HashMap<>();
	static final List<String[]> comments = new ArrayList<>(); // qipuid, stepindex, comment
	static final List<String[]> scores = new ArrayList<>(); // stage, line
	static final Map<String, Integer> guesses = new LinkedHashMap<>(); // "qipuid stepindex x0 y0 x1 y1" -> times
	static final List<String> recorded = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/qipucomment/", GameServer::handle);
		server.start();
		System.out.println("game server stand-in on 127.0.0.1:80");
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		System.out.println(ex.getRequestMethod() + " " + path + " " + q);
		String answer;
		synchronized (GameServer.class) {
			answer = answer(name, q);
		}
		byte[] body = (answer == null ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String answer(String name, Map<String, String> q) {
		String user = q.get("username"), password = q.get("password");
		boolean known = !user.isEmpty() && password.equals(users.get(user));
		switch (name) {
		case "startUsing.php":
		case "registerPhone.php":
			recorded.add(name + " " + q);
			return result(true, "recorded " + name + " " + q);
		case "register.php":
			if (user.isEmpty() || password.isEmpty())
				return result(false, "用户名和密码不能为空");
			if (!password.equals(q.get("password2")))
				return result(false, "两次输入的密码不一致");
			if (users.containsKey(user))
				return result(false, "用户名" + user + "已被注册");
			users.put(user, password);
			return result(true, "用户" + user + "注册成功");
		case "login.php":
			return known ? result(true, "用户" + user + "登录成功") : result(false, "用户名或密码错误");
		case "submitQipuComment.php":
			if (!known)
				return result(false, "用户名或密码错误, 请先注册或登录");
			comments.add(new String[] { q.get("qipuid"), q.get("stepindex"), q.get("comment") });
			return result(true, "留言已保存");
		case "readQipuComments.php": {
			StringBuilder sb = new StringBuilder();
			for (String[] c : comments)
				if (c[0].equals(q.get("qipuid")))
					sb.append("<comment index=\"").append(escape(c[1])).append("\">").append(escape(c[2] + "\n")).append("</comment>");
			return list("comments", sb);
		}
		case "submitScore.php": {
			if (!known)
				return result(false, "用户名或密码错误, 成绩没有记录");
			String line = user + " 第" + q.get("stage") + "关 " + q.get("score") + "分" + ("true".equals(q.get("passed")) ? " 过关" : " 未过关");
			scores.add(new String[] { q.get("stage"), line });
			return result(true, "成绩已记录: " + line);
		}
		case "readScore.php": {
			StringBuilder sb = new StringBuilder();
			for (String[] s : scores)
				if (q.get("stage").equals("-1") || s[0].equals(q.get("stage")))
					sb.append(escape(s[1] + "\n"));
			return list("scores", sb);
		}
		case "userplayStep.php": {
			String key = q.get("qipuid") + " " + q.get("stepindex") + " " + q.get("x0") + " " + q.get("y0") + " " + q.get("x1") + " " + q.get("y1");
			guesses.merge(key, 1, Integer::sum);
			return result(true, "recorded " + key);
		}
		case "getothersplayedstep.php": {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Integer> g : guesses.entrySet()) {
				String[] k = g.getKey().split(" ");
				if (k[0].equals(q.get("qipuid")))
					sb.append("<step index=\"" + k[1] + "\" who=\"" + g.getValue() + "\" x0=\"" + k[2] + "\" y0=\"" + k[3] + "\" x1=\"" + k[4] + "\" y1=\"" + k[5] + "\"/>");
			}
			return list("steps", sb);
		}
		default:
			return null;
		}
	}

	static String list(String root, StringBuilder items) {
		return "<" + root + ">\n" + items + "</" + root + ">";
	}

	static String result(boolean ok, String message) {
		return "<answer><result>" + (ok ? "ok" : "error") + "</result><message>" + escape(message) + "</message></answer>";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> params(String query) {
		Map<String, String> q = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "");
			}
		};
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					q.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					q.put(key, value);
				}
			}
		return q;
	}
}
