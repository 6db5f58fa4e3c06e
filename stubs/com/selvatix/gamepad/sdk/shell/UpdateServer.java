package com.selvatix.gamepad.sdk.shell;

import com.selvatix.gamepad.sdk.shell.task.update.UpdateChecker;
import com.selvatix.gamepad.sdk.shell.util.FileUtil;
import com.selvatix.gamepad.sdk.shell.util.StreamCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the update server, a game's server that is not rebuilt here. It answers
 * /tvapi/checkupdates.php from the update packs it holds: the newest version above the request's
 * currentVersion, with its download url on this server, the md5 computed from the file and the
 * force flag it was started with, or empty rows; it refuses a request whose key is not signed as
 * UpdateChecker.signUrl signs it, and serves the pack files under /packs/. start() binds a loopback
 * port and points the JVM's http.proxyHost/http.proxyPort at it, so the code's own host reaches it.
 * main(dir, version) writes the bundled assets kyx_data, kyx_md5 and kyx_version into dir.
 */
public class UpdateServer {
	public final AtomicInteger checks = new AtomicInteger();
	private final TreeMap<Integer, File> packs = new TreeMap<Integer, File>();
	private final String force;
	private HttpServer server;

	public UpdateServer(String force) {
		this.force = force;
	}

	public UpdateServer pack(int version, File file) {
		packs.put(version, file);
		return this;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tvapi/checkupdates.php", this::check);
		server.createContext("/packs/", this::download);
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void check(HttpExchange exchange) throws IOException {
		checks.incrementAndGet();
		String query = exchange.getRequestURI().getRawQuery();
		String params = query.substring(0, query.lastIndexOf("&key="));
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String signed = UpdateChecker.signUrl(host + exchange.getRequestURI().getPath(), params);
		if (!signed.equals(query)) {
			send(exchange, 403, "bad key".getBytes("UTF-8"));
			return;
		}
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : params.split("&"))
			values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		Map.Entry<Integer, File> newest = packs.lastEntry();
		if (newest != null && newest.getKey() <= Integer.parseInt(values.get("currentVersion")))
			newest = null;
		String rows = "";
		try {
			if (newest != null)
				rows = "{\"version\":" + newest.getKey() + ",\"url\":\"" + host + "/packs/" + newest.getKey() + "\",\"md5\":\"" + FileUtil.computeMd5(newest.getValue())
						+ "\",\"force\":\"" + force + "\"}";
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, 200, ("{\"rows\":[" + rows + "]}").getBytes("UTF-8"));
	}

	private void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File pack = packs.get(Integer.valueOf(path.substring(path.lastIndexOf('/') + 1)));
		if (pack == null)
			send(exchange, 404, new byte[0]);
		else
			send(exchange, 200, Files.readAllBytes(pack.toPath()));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** An update pack: a zip holding classes.dex, in the block format StreamCipher.copyStream decodes. */
	public static byte[] encodePack(byte[] dex) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(zip);
		zipOut.putNextEntry(new ZipEntry("classes.dex"));
		zipOut.write(dex);
		zipOut.close();
		byte[] data = zip.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int start = 0; start < data.length; start += 1024) {
			int tail = 0;
			for (int i = 0; i < Math.min(1024, data.length - start); i++) {
				tail ^= data[start + i];
				out.write(data[start + i] ^ StreamCipher.key[i % StreamCipher.key.length]);
			}
			out.write(StreamCipher.key[0] ^ tail);
			out.write(StreamCipher.key[1] ^ tail);
		}
		return out.toByteArray();
	}

	/** A dex file that holds no classes: its header and map list. */
	static byte[] emptyDex() throws Exception {
		ByteBuffer dex = ByteBuffer.allocate(0x8c).order(ByteOrder.LITTLE_ENDIAN);
		dex.put("dex\n035\0".getBytes("US-ASCII"));
		dex.putInt(0x20, 0x8c).putInt(0x24, 0x70).putInt(0x28, 0x12345678).putInt(0x34, 0x70).putInt(0x68, 0x1c).putInt(0x6c, 0x70);
		dex.position(0x70);
		dex.putInt(2).putShort((short) 0).putShort((short) 0).putInt(1).putInt(0);
		dex.putShort((short) 0x1000).putShort((short) 0).putInt(1).putInt(0x70);
		byte[] bytes = dex.array();
		byte[] signature = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(bytes, 32, bytes.length));
		System.arraycopy(signature, 0, bytes, 12, signature.length);
		Adler32 checksum = new Adler32();
		checksum.update(bytes, 12, bytes.length - 12);
		dex.putInt(8, (int) checksum.getValue());
		return bytes;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		File data = new File(dir, "kyx_data");
		Files.write(data.toPath(), encodePack(emptyDex()));
		Files.write(new File(dir, "kyx_md5").toPath(), FileUtil.computeMd5(data).getBytes("UTF-8"));
		ObjectOutputStream version = new ObjectOutputStream(new FileOutputStream(new File(dir, "kyx_version")));
		version.writeInt(Integer.parseInt(args[1]));
		version.close();
	}
}
