/*
 * A stand-in for a SHOUTcast v1 streaming server. The real server is outside the project and
 * cannot be had here; this small one serves what the app reads from it, for development and tests.
 *
 *   java stubs/ShoutcastStandIn.java [port] [file] [title] [bitrate] [max]
 *
 * port     port on 127.0.0.1, 8000 by default; 0 picks a free one
 * file     audio file streamed in a loop; "-" (the default) streams silent MP3 frames
 * title    song title of the status line, "Stand-in stream" by default
 * bitrate  kbit/s, 128 by default: the status line's bitrate and the rate the bytes are sent at
 * max      most listeners at a time, 32 by default; further stream requests are refused with 503
 *
 * GET /7.html answers "<html><body>current,status,peak,max,unique,bitrate,title</body></html>",
 * computed from the open stream connections; any other path is the stream. The first line printed
 * is "listening on http://127.0.0.1:<port>/".
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShoutcastStandIn {
	private static byte[] audio;
	private static String contentType = "audio/mpeg";
	private static String title = "Stand-in stream";
	private static int bitrate = 128;
	private static int max = 32;

	// Client addresses of the open stream connections, one entry each.
	private static final List<InetAddress> listeners = new ArrayList<>();
	private static int peak;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		if (args.length > 1 && !"-".equals(args[1])) {
			Path file = Path.of(args[1]);
			audio = Files.readAllBytes(file);
			String name = file.getFileName().toString().toLowerCase();
			if (name.endsWith(".ogg"))
				contentType = "audio/ogg";
			else if (name.endsWith(".aac"))
				contentType = "audio/aac";
		} else {
			// One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, with no audio data: silence.
			audio = new byte[417];
			audio[0] = (byte) 0xFF;
			audio[1] = (byte) 0xFB;
			audio[2] = (byte) 0x90;
			audio[3] = (byte) 0x64;
		}
		if (args.length > 2)
			title = args[2];
		if (args.length > 3)
			bitrate = Integer.parseInt(args[3]);
		if (args.length > 4)
			max = Integer.parseInt(args[4]);

		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on http://127.0.0.1:" + server.getLocalPort() + "/");
		System.out.flush();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	private static void serve(Socket socket) {
		try (socket) {
			String path = readRequestPath(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if ("/7.html".equals(path)) {
				byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
						+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(body);
			} else if (path != null) {
				stream(socket, out);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void stream(Socket socket, OutputStream out) throws IOException {
		InetAddress client = socket.getInetAddress();
		synchronized (listeners) {
			if (listeners.size() >= max) {
				out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			listeners.add(client);
			peak = Math.max(peak, listeners.size());
		}
		try {
			// Answers with an HTTP/1.0 status line and ignores the request's Icy-MetaData header,
			// so no title metadata is ever mixed into the stream. A SHOUTcast v1 server answers
			// "ICY 200 OK" and inserts metadata blocks at the icy-metaint interval when a client
			// asks for them.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nicy-name: " + title + "\r\nicy-br: "
					+ bitrate + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// Ten chunks a second at the configured bitrate, the file over and over.
			byte[] chunk = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
			int offset = 0;
			while (true) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = audio[offset];
					offset = (offset + 1) % audio.length;
				}
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// stop serving this listener
		} finally {
			synchronized (listeners) {
				listeners.remove(client);
			}
		}
	}

	private static String statusLine() {
		synchronized (listeners) {
			// The stream-status field is always 1 here. A SHOUTcast v1 server reports 0 when no
			// source is connected.
			return listeners.size() + ",1," + peak + "," + max + "," + new HashSet<>(listeners).size() + "," + bitrate
					+ "," + title;
		}
	}

	/**
	 * Reads the request line and headers; returns the path, or null for an empty request.
	 */
	private static String readRequestPath(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n"))
				break;
		}
		String[] requestLine = head.toString().split("\r\n", 2)[0].split(" ");
		return requestLine.length > 1 ? requestLine[1] : null;
	}
}
