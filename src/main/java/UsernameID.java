/*
 * Pairs a client id with its username as a serializable value.
 */
import java.io.Serializable;

public class UsernameID implements Serializable {
	public String id;
	public String username;
	
	public UsernameID(String id, String username) {
		this.id = id;
		this.username = username;
	}
}
