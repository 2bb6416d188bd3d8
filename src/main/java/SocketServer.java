/*
 * Runs a chat relay on one port. One thread accepts connections and starts a reader thread for
 * each client, which reads messages in a loop. The first message carrying a new id registers that
 * connection's streams under the id, so any client's thread can write to it. ServerRequest is
 * answered to the sender only. Connection answers with the current user list, records the new
 * user, and is then relayed, like ChatMessage and Disconnection, to every other registered client.
 * A Disconnection, or a lost connection treated as one, removes the user and its entry, ends that
 * client's loop and closes the socket.
 */
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class SocketServer {
	private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter("SocketMessage;UsernameID;java.lang.*;!*");
	
	private ServerSocket server;
	private int port;
	
	/**
	 * All reads and writes of this array and of usernames happen under the server's lock.
	 */
	private SocketClientDetails[] scds = new SocketClientDetails[0];
	
	private UsernameID[] usernames = new UsernameID[0];
	
	public SocketServer(int port) {
		this.port = port;
	}
	
	public boolean startServer() {
		try {
			// Binding throws when the port is already taken, and startServer then returns false.
			server = new ServerSocket(port);
			
			Thread serverRunner = new Thread(new Runnable() {
				public void run() {
					System.out.println("Server running on :"+port);
					
					while (true) {
						try {
							// accept blocks until a client connects. Each connection gets its own
							// thread, so waiting on one client does not hold up the others.
							Socket socket = server.accept();
							Thread socketRunner = new Thread(new Runnable() {
								public void run() {
									boolean listening = true;
									String id = "";
									ObjectOutputStream output = null;
									ObjectInputStream input = null;
									try {
										// The output stream is created first so its header is
										// written before the constructor of the input stream
										// blocks waiting for the client's header.
										output = new ObjectOutputStream(socket.getOutputStream());
										input = new ObjectInputStream(socket.getInputStream());
										input.setObjectInputFilter(MESSAGE_FILTER);
									} catch (Exception e) {
										e.printStackTrace();
										listening = false;
									}
									while (listening) {
										try {
											System.out.println("< Reading object");
											SocketMessage sm;
											try {
												sm = (SocketMessage)input.readObject(); // BLOCKING METHOD
											} catch (IOException e) { // The connection is lost: the client leaves as if it had sent a disconnection.
												e.printStackTrace();
												sm = new SocketMessage(id, "Disconnection", "");
											}
											// The id is kept so that a lost connection can be
											// reported under the last id this client used.
											id = sm.id;
											System.out.println("< Object read");
											synchronized (SocketServer.this) { // One message at a time changes the lists and writes to the clients.
											
												boolean contains = false;
												for (SocketClientDetails scd : scds) {
													if (scd.id.equals(sm.id)) {
														contains = true;
														break;
													}
												}
												if (!contains) {
													scds = Arrays.copyOf(scds, scds.length+1);
													scds[scds.length-1] = new SocketClientDetails(sm.id, input, output);
												}
												System.out.println("< "+sm);
											
												switch (sm.type) {
													case "ServerRequest":
														if (sm.content.equals("DO_YOU_COPY")) {
															output.writeObject(new SocketMessage("Server", "ServerResponse", "TRUE"));
															output.flush();
															System.out.println("< Response: "+sm);
														}
														break;
													case "Connection":
														// The sender gets the list as it was before its own
														// entry is added.
														output.writeObject(new SocketMessage("Server", "ServerResponseUsernames", usernames));
														output.flush();
														usernames = Arrays.copyOf(usernames, usernames.length+1);
														usernames[usernames.length-1] = new UsernameID(sm.id, sm.content);
													// There is no break above: a Connection falls
													// through and is relayed to the other clients like a
													// chat message.
													case "ChatMessage":
													case "Disconnection":
														if (sm.type.equals("Disconnection")) {
															for (int i = 0; i < usernames.length; i++) {
																if (usernames[i].id.equals(sm.id)) {
																	for (int j = i; j < usernames.length-1; j++) {
																		usernames[j] = usernames[j+1];
																	}
																	usernames = Arrays.copyOf(usernames, usernames.length-1);
																}
															}
														}
														for (int i = 0; i < scds.length; i++) {
															SocketClientDetails scd = scds[i];
															// The sender is skipped, so clients show their own
															// messages locally instead of receiving an echo.
															if (!scd.id.equals(sm.id)) {
																try {
																	scd.output.writeObject(sm);
																	scd.output.flush();
																} catch (Exception e) {
																	e.printStackTrace();
																}
																System.out.println("< Broadcast: "+sm);
															} else {
																if (sm.type.equals("Disconnection")) {
																	for (int j = i; j < scds.length-1; j++) {
																		scds[j] = scds[j+1];
																	}
																	scds = Arrays.copyOf(scds, scds.length-1);
																	// Stepping i back revisits the slot the next client
																	// was shifted into: with [A, B, C] and B leaving at
																	// i = 1, the array becomes [A, C] and C is checked
																	// at i = 1.
																	i--;
																}
															}
														}
														if (sm.type.equals("Disconnection")) { // Stop reading from this client once it has disconnected.
															listening = false;
														}
														break;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									try {
										socket.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							socketRunner.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			serverRunner.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
