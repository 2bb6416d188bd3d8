/*
 * Keeps one object-stream connection to host and port, opened on first use, and uses it both to
 * send and to receive SocketMessages. sendMessage connects if needed, writes a message if one is
 * given, and when asked blocks to read the next incoming object. The read happens outside the
 * lock, so a thread waiting for a message does not stop other threads from sending. Incoming
 * objects must pass a class filter.
 */
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketClient {
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter("SocketMessage;UsernameID;java.lang.*;!*");
	
	public Socket socket = null;
	public ObjectOutputStream output = null;
	public ObjectInputStream input = null;
	public int port;
	public InetAddress host = null;
	
	public SocketClient(int port) {
		this.port = port;
		try {
			host = InetAddress.getLocalHost();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SocketMessage sendMessage(SocketMessage message, boolean listen) {
		ObjectInputStream in;
		try {
			synchronized (this) { // One thread at a time connects and writes; changing server holds it too.
				if (socket == null) {
					socket = new Socket(host.getHostName(), port);
					// The output stream is created first because it writes its header, and an
					// ObjectInputStream constructor blocks until the peer's header arrives.
					output = new ObjectOutputStream(socket.getOutputStream());
					input = new ObjectInputStream(socket.getInputStream());
					input.setObjectInputFilter(MESSAGE_FILTER);
				}
				if (message != null) {
					output.writeObject(message);
					output.flush();
					System.out.println("> Sent "+message);
				}
				in = input;
			}
			if (listen) {
				System.out.println("> Waiting for response"); // BLOCKING METHOD
				SocketMessage sm =  (SocketMessage)in.readObject();
				System.out.println("> Received "+sm);
				return sm;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
