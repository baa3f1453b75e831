package com.allebex.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allebex.forum.model.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the forum server stand-in (stubs/server) once per test JVM as its own process, and
 * reads what it logs. The app reaches it through the JVM settings in pom.xml (hosts file, trust
 * store).
 */
public final class TestServer {

	private static final File LOG = new File("target/forum-server.log");
	private static Process process;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (process != null && process.isAlive()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "-cp", "target/classes", "server.ForumServer",
				"stubs/server/seed.txt", "target/forum-server.p12", "changeit")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 20000;
		while (!log().contains("READY")) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("forum server did not start: " + log());
			}
			Thread.sleep(50);
		}
	}

	public static String log() throws IOException {
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static int mobiles = 1000;

	/** A mobile number no other test uses. */
	public static synchronized String newMobile() {
		return "1370000" + mobiles++;
	}

	/** The last SMS code the server sent to that mobile for that type, or null. */
	public static String smsCode(String mobile, String type) throws IOException {
		Matcher m = Pattern.compile("SMS mobile=" + Pattern.quote(mobile) + " type=" + type + " code=(\\d+)").matcher(log());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/**
	 * Calls the server's API as the app does (GET with query parameters) and returns the answer;
	 * for setting up data that a test's screen does not make itself.
	 */
	public static JSONObject call(String mzid, String... namesAndValues) throws Exception {
		StringBuilder url = new StringBuilder("https://forum.example/app/index.php?mzid=").append(mzid);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			url.append('&').append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers a user through the API (SMS code, then register) and returns its login answer. */
	public static JSONObject signUp(String username, String mobile, String password) throws Exception {
		call("0042", "mobile", mobile, "type", "create");
		return call("0043", "username", username, "mobile", mobile, "password", password, "sex", "0",
				"code", smsCode(mobile, "create"));
	}

	/** Registers a user and stores it as the app's signed-in user, as a login would. */
	public static User signIn(String username, String mobile, String password) throws Exception {
		return store(signUp(username, mobile, password));
	}

	/** Logs an existing user in through the API and stores it as the app's signed-in user. */
	public static User logIn(String username, String password) throws Exception {
		return store(call("0041", "username", username, "password", password));
	}

	private static User store(JSONObject answer) throws Exception {
		User user = User.parseUserData(answer.getString("token"), answer.getJSONObject("data"));
		((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager().storeAccessToken(user);
		return user;
	}

	/** The log lines that contain the text. */
	public static List<String> lines(String text) throws IOException {
		return java.util.Arrays.stream(log().split("\n")).filter(l -> l.contains(text))
				.collect(java.util.stream.Collectors.toList());
	}

	/** Fails unless the server took each of these API calls (mzid), and each time over https. */
	public static void assertSecure(String... mzids) throws IOException {
		for (String mzid : mzids) {
			List<String> calls = lines("mzid=" + mzid + " ");
			if (calls.isEmpty() || !calls.stream().allMatch(l -> l.contains(" https://"))) {
				throw new AssertionError("mzid=" + mzid + " not sent over https: " + calls);
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds: the app's requests answer on other threads
	 * and post their callbacks to it.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app's delayed messages (warnings hiding, success steps) run. */
	public static void later(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}
}
