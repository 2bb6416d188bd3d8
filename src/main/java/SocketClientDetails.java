/*
 * Pairs a client's id with the object streams the server uses to read from and write to that
 * connection.
 */
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SocketClientDetails {
	public String id;
	public ObjectInputStream input;
	public ObjectOutputStream output;
	
	public SocketClientDetails(String id, ObjectInputStream input, ObjectOutputStream output) {
		this.id = id;
		this.input = input;
		this.output = output;
	}
}
