/*
 * A serializable message passed between clients and the server: a sender id, a type string naming
 * its kind, and either text or object content.
 */
import java.io.Serializable;
import java.util.Random;

public class SocketMessage implements Serializable {
	public String type = "";
	public String content = "";
	public String id = "";
	
	public Object objContent = null;
	
	public SocketMessage(String id, String content) {
		this.id = id;
		type = "Basic";
		this.content = content;
	}
	
	public SocketMessage(String id, String type, String content) {
		this.id = id;
		this.type = type;
		this.content = content;
	}
	
	public SocketMessage(String id, String type, Object objContent) {
		this.id = id;
		this.type = type;
		this.objContent = objContent;
	}
	
	public static String generateID() {
		Random r = new Random();
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			// nextFloat is below 1, so the offset runs from 0 to 93 and each character is
			// printable ASCII from 33 to 126, with no spaces.
			sb.append((char) (33+(int) (r.nextFloat()*94)));
		}
		return sb.toString();
	}

	public String toString() {
		return "SocketMessage["+id+": ("+type+") "+content+"]";
	}
}
