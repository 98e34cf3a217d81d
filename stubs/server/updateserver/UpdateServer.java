/*
 * Stand-in for the game's update and command server, which is not rebuilt here. It serves the folder
 * jxl/ over HTTP on 127.0.0.1:PORT (the app's UpdateServer setting), answers a POST to getcmd.php with
 * the commands that jxl/cmds/ holds for the posted appid, and puts new game versions into jxl/: the new
 * assets.zip, its patch from the last one made by Debian's bsdiff, version.xml and patch.xml.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class UpdateServer {
	public static final int PORT = 8765;

	private final File root;
	private final File dir;
	private HttpServer server;

	/** Lays out folder/jxl with the bundle as the version it serves, and the announcement page. */
	public UpdateServer(File folder, File bundle) throws IOException {
		root = folder;
		dir = new File(folder, "jxl");
		new File(dir, "patches").mkdirs();
		new File(dir, "cmds").mkdirs();
		Files.copy(bundle.toPath(), new File(dir, "assets.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
		write("version.xml", readZip(bundle).get("version.xml"));
		write("announce.html", "<html><body><h1>\u516c\u544a</h1><p>Welcome.</p></body></html>\n".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Puts the next version on the server: the last assets.zip with the given entries added or replaced,
	 * and version.xml with the new Version and the library's SoMd5. Returns the new version.
	 */
	public int publish(Map<String, byte[]> files) throws IOException, InterruptedException {
		File last = new File(dir, "assets.zip");
		Map<String, byte[]> entries = readZip(last);
		Matcher m = Pattern.compile("<Version>\\s*(\\d+)\\s*</Version>")
				.matcher(new String(entries.get("version.xml"), StandardCharsets.UTF_8));
		int version = (m.find() ? Integer.parseInt(m.group(1)) : 0) + 1;
		entries.putAll(files);
		byte[] versionXml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<VersionInfo>\n\t<Version>" + version
				+ "</Version>\n\t<SoMd5>" + md5(entries.get("libjianxianlu.so")) + "</SoMd5>\n</VersionInfo>\n")
				.getBytes(StandardCharsets.UTF_8);
		entries.put("version.xml", versionXml);

		File next = new File(dir, "assets.zip.new");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(next))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		String url = "/jxl/patches/" + version + ".patch";
		File patch = new File(root, url);
		Process bsdiff = new ProcessBuilder("bsdiff", last.getPath(), next.getPath(), patch.getPath())
				.inheritIO().start();
		if (bsdiff.waitFor() != 0) {
			throw new IOException("bsdiff failed");
		}
		byte[] patchBytes = Files.readAllBytes(patch.toPath());
		String patchElem = "<Patch version=\"" + version + "\" url=\"" + url + "\" size=\"" + patchBytes.length
				+ "\" md5=\"" + md5(Files.readAllBytes(next.toPath())) + "\" patchmd5=\"" + md5(patchBytes) + "\"/>";
		Files.move(next.toPath(), last.toPath(), StandardCopyOption.REPLACE_EXISTING);
		write("version.xml", versionXml);

		StringBuilder patchXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<PatchFileInfo>\n");
		File old = new File(dir, "patch.xml");
		if (old.isFile()) {
			for (String line : Files.readAllLines(old.toPath())) {
				if (line.trim().startsWith("<Patch ")) {
					patchXml.append(line).append('\n');
				}
			}
		}
		patchXml.append('\t').append(patchElem).append("\n\t<Server>127.0.0.1:").append(PORT)
				.append("</Server>\n</PatchFileInfo>\n");
		write("patch.xml", patchXml.toString().getBytes(StandardCharsets.UTF_8));
		return version;
	}

	/** Gives the app with this appid a command, which getcmd.php hands on. */
	public void addCommand(String appid, String cmd, String param) throws IOException {
		Files.write(new File(dir, "cmds/" + appid).toPath(), (cmd + " " + param + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(root, path);
				int status = 200;
				byte[] body;
				if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/getcmd.php")) {
					body = commands(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
							.getBytes(StandardCharsets.UTF_8);
				} else if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				} else {
					status = 404;
					body = "not found\n".getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// {"cmds":[{"cmd":...,"param":...}]} for the appid of the form "key=...&appid=..."
	private String commands(String form) throws IOException {
		String appid = "";
		for (String pair : form.split("&")) {
			if (pair.startsWith("appid=")) {
				appid = URLDecoder.decode(pair.substring(6), "UTF-8");
			}
		}
		File file = new File(dir, "cmds/" + appid);
		List<String> cmds = new ArrayList<String>();
		if (!appid.isEmpty() && file.isFile()) {
			for (String line : Files.readAllLines(file.toPath())) {
				String[] parts = line.split(" ", 2);
				cmds.add("{\"cmd\":" + JSONObject.quote(parts[0]) + ",\"param\":" + JSONObject.quote(parts[1]) + "}");
			}
		}
		return "{\"cmds\":[" + String.join(",", cmds) + "]}";
	}

	private void write(String name, byte[] data) throws IOException {
		Files.write(new File(dir, name).toPath(), data);
	}

	private static Map<String, byte[]> readZip(File file) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
			}
		}
		return entries;
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
