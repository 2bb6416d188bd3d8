/**
 * Holds a chat line's username, type and content; the two-argument constructor fills type with
 * "Normal".
 */
public class ChatMessage {
	public String username;
	public String type;
	public String content;
	
	public ChatMessage(String username, String content) {
		this(username, "Normal", content);
	}
	
	public ChatMessage(String username, String type, String content) {
		this.username = username;
		this.type = type;
		this.content = content;
	}
}
