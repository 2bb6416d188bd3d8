/*
 * Creates the chat window and connects to a server on port 27091, first at this machine's own
 * address; when no server answers, it starts its own server on that port. After the user enters a
 * name, it sends a Connection message and starts a thread that reads incoming messages forever,
 * keeping an id-to-username table and the board up to date. changeAddress switches servers while
 * holding the socket client's lock, and the reader thread waits on that lock until the socket has
 * been replaced. Closing the window sends a Disconnection before exiting.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Main extends JFrame {
	private Board board = new Board();
	
	public SocketClient sc = null;
	private SocketServer ss = null;
	
	/**
	 * A random 16-character id that tags every message this client sends; the server and the other
	 * clients identify users by it.
	 */
	public String clientID = SocketMessage.generateID();
	/**
	 * A placeholder name until the username prompt is answered. getUsername uses the same
	 * UNDEFINED[id] form for ids it does not know.
	 */
	public String clientUsername = "UNDEFINED["+clientID+"]";
	
	/**
	 * The other users' id and name pairs. The server's list replaces it on joining, and Connection
	 * and Disconnection messages then keep it current.
	 */
	private UsernameID[] usernames = new UsernameID[0];
	
	public String pmID = null;
	
	private Main() {
		initUI();
	}
	
	private void initUI() {
		board.setPreferredSize(new Dimension(1280, 720));
		board.main = this;
		
		add(board);
		pack();
		
		setTitle("Java Chat");
		// Closing is handled by the listener below, so the server is told about the disconnection
		// before the process exits.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setLocationRelativeTo(null);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				sc.sendMessage(new SocketMessage(clientID, "Disconnection", clientUsername), false);
				System.exit(0);
			}
		});
	}
	
	/**
	 * Returns null for empty text, for a name that cannot be resolved, and for an address that is
	 * not exactly four dotted parts.
	 */
	public InetAddress searchForAddress(String search, boolean byAddress) {
		if (!search.equals("")) {
			if (!byAddress) {
				try {
					return InetAddress.getByName(search);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					return null;
				}
				
			} else {
				String[] sAddress = search.split("[.]");
				if (sAddress.length == 4) {
					byte[] address = new byte[4];
					for (int i = 0; i < 4; i++) {
						if (!sAddress[i].matches("[0-9]{1,3}") || Integer.parseInt(sAddress[i]) > 255)
							return null;
						// The cast keeps the low eight bits, so 200 is stored as the byte -56, and
						// getByAddress uses those bits unchanged.
						address[i] = (byte) Integer.parseInt(sAddress[i]);
					}
					try {
						return InetAddress.getByAddress(address);
					} catch (UnknownHostException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}
	
	public String getUsername(String id) {
		if (id.equals(clientID)) {
			return clientUsername;
		} else {
			for (UsernameID us : usernames) {
				if (us.id.equals(id)) {
					return us.username;
				}
			}
		}
		return "UNDEFINED["+id+"]";
	}
	
	/**
	 * Sends a ServerRequest and blocks until the reply arrives. Only a ServerResponse with content
	 * TRUE counts; a failed connection returns null, which gives false.
	 */
	public boolean checkForServer() {
		SocketMessage sm = sc.sendMessage(new SocketMessage(clientID, "ServerRequest", "DO_YOU_COPY"), true);
		System.out.println("> Response attained");
		if (sm == null)
			return false;
		else
			return sm.type.equals("ServerResponse") && sm.content.equals("TRUE");
	}
	
	/**
	 * The command text is not read; every command posts the same Special notice to the board.
	 */
	public void parseCommand(String command) {
		board.addMessage(new ChatMessage("Client", "Special", "Commands are still being worked on."));
		board.upd();
	}
	
	public void changeAddress(InetAddress ia) {
		System.out.println("Changing server address: "+ia);
		synchronized (sc) { // The message reader waits until the new server has answered and been joined.
			sc.sendMessage(new SocketMessage(clientID, "Disconnection", clientUsername), false);
			Socket oldSocket = sc.socket;
			sc.host = ia;
			// With the socket set to null, the next sendMessage opens a connection to the new
			// host.
			sc.socket = null;
			if (!checkForServer()) { // True if no server is found for new address.
				ss = new SocketServer(27091);
				ss.startServer();
			}
		
			board.clearMessages();
			// Joining makes the new server reply with its user list, which the reader thread shows
			// as the welcome message.
			sc.sendMessage(new SocketMessage(clientID, "Connection", clientUsername), false);
			try {
				oldSocket.close(); // The message reader blocked on the old connection moves on to the new one.
			} catch (Exception e) {
				e.printStackTrace();
			}
			sc.notifyAll();
		}
		board.upd();
	}
	
	public static void main(String[] args) {
		Main ex = new Main();
		
		ex.sc = new SocketClient(27091);
		if (!ex.checkForServer()) { // True if no server is found at the default address.
			ex.ss = new SocketServer(27091);
			if (ex.ss.startServer())
				System.out.println("started server");
		} else {
			System.out.println("already got a server");
		}
		
		ex.board.upd();
		ex.pack();
		ex.setVisible(true);
		
		Thread messageChecker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// The socket is noted before reading, so after a failed read the thread can
					// tell whether changeAddress has already replaced it.
					Socket socket = ex.sc.socket;
					SocketMessage sm = ex.sc.sendMessage(null, true);
					System.out.println("> Message received");
					if (sm != null) {
						switch (sm.type) {
							case "ServerResponseUsernames":
								// The server sends this list before adding the joining client, so
								// the list does not yet include this client.
								ex.usernames = (UsernameID[]) sm.objContent;
								String s = "";
								for (int i = 0; i < ex.usernames.length; i++) {
									// Joins the names with commas: users named x and y give "x,
									// y".
									s += ex.usernames[i].username+(i == ex.usernames.length-1 ? "" : ", ");
								}
								ex.board.addMessage(new ChatMessage("Client", "Special", ex.usernames.length > 0 ? "<html><body>Welcome to the server!<br>Users online: "+s+"</body></html>" : "<html><body>Welcome to the server!<br>No-one is online.</body></html>"));
								break;
							case "ChatMessage":
								ex.board.addMessage(new ChatMessage(ex.getUsername(sm.id), sm.content));
								break;
							case "Connection":
								ex.usernames = Arrays.copyOf(ex.usernames, ex.usernames.length+1);
								ex.usernames[ex.usernames.length-1] = new UsernameID(sm.id, sm.content);
								ex.board.addMessage(new ChatMessage(sm.content, "Connection", sm.content));
								break;
							case "Disconnection":
								for (int i = 0; i < ex.usernames.length; i++) {
									if (ex.usernames[i].id.equals(sm.id)) {
										ex.board.addMessage(new ChatMessage(ex.usernames[i].username, "Disconnection", ex.usernames[i].username));
										for (int j = i; j < ex.usernames.length-1; j++) {
											ex.usernames[j] = ex.usernames[j+1];
										}
										ex.usernames = Arrays.copyOf(ex.usernames, ex.usernames.length-1);
									}
								}
								break;
						}
						ex.board.upd();
					} else synchronized (ex.sc) { // The connection has ended: wait until the server is changed.
						try {
							while (ex.sc.socket == socket)
								ex.sc.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		JDialog usernamePromptWindow = new JDialog(ex);
		JPanel pnlUsernamePrompt = new JPanel(new BorderLayout());
		pnlUsernamePrompt.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		pnlUsernamePrompt.add(new JLabel("Enter a username", JLabel.CENTER), BorderLayout.NORTH);
		
		JPanel pnlInputEntry = new JPanel();
		pnlInputEntry.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		
		JTextField inpUsername = new JTextField(20);
		// The reader thread starts only after a name has been chosen and the Connection message
		// has been sent.
		inpUsername.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!inpUsername.getText().equals("")) {
					ex.clientUsername = inpUsername.getText();
					ex.sc.sendMessage(new SocketMessage(ex.clientID, "Connection", ex.clientUsername), false);
					usernamePromptWindow.dispose();
					
					messageChecker.start();
				}
			}
		});
		
		pnlInputEntry.add(inpUsername);
		
		pnlUsernamePrompt.add(pnlInputEntry, BorderLayout.CENTER);
		
		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!inpUsername.getText().equals("")) {
					ex.clientUsername = inpUsername.getText();
					ex.sc.sendMessage(new SocketMessage(ex.clientID, "Connection", ex.clientUsername), false);
					usernamePromptWindow.dispose();
					
					messageChecker.start();
				}
			}
		});
		
		pnlUsernamePrompt.add(btnOK, BorderLayout.SOUTH);
		
		usernamePromptWindow.add(pnlUsernamePrompt);
		// A username is required: the prompt ignores empty text and cannot be closed.
		usernamePromptWindow.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		usernamePromptWindow.pack();
		usernamePromptWindow.setTitle("Java Chat");
		usernamePromptWindow.setLocationRelativeTo(ex);
		usernamePromptWindow.setVisible(true);
	}
}
