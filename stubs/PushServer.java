/*
 * Stand-in for the push server that com.e5e.service.Wjservice connects to, which can't be had.
 * `java stubs/PushServer.java PORT` accepts clients, prints each one's first line and sends
 * each line typed on standard input to every client.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.util.List;
import java.util.concurrent.*;

public class PushServer {

	public final ServerSocket server;

	public final BlockingQueue<String> firstLines = new LinkedBlockingQueue<>();

	private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

	public PushServer(int port) throws IOException {
		server = new ServerSocket(port);
		Thread accepter = new Thread(this::accept);
		accepter.setDaemon(true);
		accepter.start();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = server.accept();
				clients.add(new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"), true));
				String first = String.valueOf(new BufferedReader(
						new InputStreamReader(client.getInputStream(), "UTF-8")).readLine());
				System.out.println(first);
				firstLines.add(first);
			}
		}
		catch (IOException e) {
			// the server socket is closed
		}
	}

	public void send(String line) {
		for (PrintWriter client : clients) {
			client.println(line);
		}
	}

	public static void main(String[] args) throws IOException {
		PushServer pushServer = new PushServer(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			pushServer.send(line);
		}
	}
}
