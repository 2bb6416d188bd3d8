/*
 * Builds and rebuilds the chat panel: a header showing the server host, a scrolling list of the
 * messages held in an array, and an input row. addMessage only stores a message; it appears once
 * upd runs, which removes every child component and builds them all again from the current array.
 * Text starting with '$' goes to Main.parseCommand; other text is sent through Main's socket
 * client on a separate thread, then added locally and redrawn. Ctrl+Shift+C opens a dialog that
 * resolves a new server and passes it to Main.changeAddress. The main field must be set before upd
 * is first called.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Board extends JPanel {
	/**
	 * Never changed in place: each add allocates a new array one longer, so a list built from an
	 * earlier array keeps its old contents until upd builds a new list.
	 */
	private ChatMessage[] messages = new ChatMessage[0];
	public Main main = null;
	
	/**
	 * Synchronized with addMessage because the sender threads and the message reader thread both
	 * replace the array.
	 */
	public synchronized void clearMessages() {
		messages = new ChatMessage[0];
	}
	
	public synchronized void addMessage(ChatMessage m) {
		messages = Arrays.copyOf(messages, messages.length+1);
		messages[messages.length-1] = m;
	}
	
	public void upd() {
		if (!SwingUtilities.isEventDispatchThread()) { // Swing is rebuilt on its event thread only.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					upd();
				}
			});
			return;
		}
		// The size is read before the children are removed so it can become the preferred size
		// below, and main.pack() then keeps the window at the size it already has.
		int w = getWidth();
		int h = getHeight();
		
		removeAll();
		
		JList lstMessages = new JList<ChatMessage>(messages);
		lstMessages.setBackground(new Color(0,0,0,0));
		lstMessages.setCellRenderer(new MessageRenderer());
		
		JPanel pnlBottom = new JPanel(new BorderLayout());
		
		JTextField inpMessage = new JTextField(40);
		inpMessage.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
				
			}
			
			public void keyPressed(KeyEvent e) {
				
			}
			
			// Acts on key release of Ctrl+Shift+C, opening a dialog owned by the main frame that
			// offers two ways to choose a new server.
			public void keyReleased(KeyEvent e) {
				if (e.isControlDown() && e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_C) {
					JDialog addressPromptWindow = new JDialog(main);
					JPanel pnlAddressPrompt = new JPanel(new BorderLayout());
					
					pnlAddressPrompt.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					
					JPanel pnlSearchByName = new JPanel(new BorderLayout());
					
					JLabel lblSearchByName = new JLabel("Find server by name:", JLabel.CENTER);
					JTextField inpSearchByName = new JTextField(20);
					JButton btnSearchByName = new JButton("Search");
					btnSearchByName.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Name search uses InetAddress.getByName. A null result, from empty
							// text or a name that cannot be resolved, leaves the dialog open and
							// shows an error.
							InetAddress ia = main.searchForAddress(inpSearchByName.getText(), false);
							if (ia != null) {
								main.changeAddress(ia);
								
								addressPromptWindow.dispose();
							} else {
								JOptionPane.showMessageDialog(main, "Specified server is invalid.", "Server connection error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					pnlSearchByName.add(lblSearchByName, BorderLayout.NORTH);
					pnlSearchByName.add(inpSearchByName, BorderLayout.CENTER);
					pnlSearchByName.add(btnSearchByName, BorderLayout.SOUTH);
					
					pnlAddressPrompt.add(pnlSearchByName, BorderLayout.NORTH);
					
					JPanel pnlSeparator = new JPanel();
					pnlSeparator.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					pnlSeparator.add(new JSeparator(JSeparator.HORIZONTAL));
					
					pnlAddressPrompt.add(pnlSeparator, BorderLayout.CENTER);
					
					JPanel pnlSearchByAddress = new JPanel(new BorderLayout());
					
					JLabel lblSearchByAddress = new JLabel("Find server by address:", JLabel.CENTER);
					JTextField inpSearchByAddress = new JTextField(20);
					JButton btnSearchByAddress = new JButton("Search");
					btnSearchByAddress.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							InetAddress ia = main.searchForAddress(inpSearchByAddress.getText(), true);
							if (ia != null) {
								main.changeAddress(ia);
								
								addressPromptWindow.dispose();
							} else {
								JOptionPane.showMessageDialog(main, "Specified server is invalid.", "Server connection error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					pnlSearchByAddress.add(lblSearchByAddress, BorderLayout.NORTH);
					pnlSearchByAddress.add(inpSearchByAddress, BorderLayout.CENTER);
					pnlSearchByAddress.add(btnSearchByAddress, BorderLayout.SOUTH);
					
					pnlAddressPrompt.add(pnlSearchByAddress, BorderLayout.SOUTH);
					
					addressPromptWindow.add(pnlAddressPrompt);
					addressPromptWindow.pack();
					addressPromptWindow.setTitle("Change server");
					addressPromptWindow.setLocationRelativeTo(main);
					addressPromptWindow.setVisible(true);
				}
			}
		});
		inpMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				
				// Empty input is ignored. A leading '$' turns the rest into a command, so "$help"
				// passes "help" to parseCommand and nothing is sent.
				if (!inpMessage.getText().equals("")) {
					String content = inpMessage.getText();
					
					if (content.charAt(0) == '$') {
						main.parseCommand(content.substring(1));
					} else {
						// The socket write runs off the event thread so a slow connection does not
						// freeze the window. The message is added locally because the server
						// relays it only to the other clients.
						Thread senderThread = new Thread(new Runnable() {
							public void run() {
								main.sc.sendMessage(new SocketMessage(main.clientID, "ChatMessage", content), false);
								addMessage(new ChatMessage(main.clientUsername, content));
								upd();
							}
						});
						senderThread.start();
					}
					
					// The field is cleared at once; the sender thread already holds its own copy
					// in content.
					inpMessage.setText("");
				}
				
			}
		});
		
		JButton btnSend = new JButton("Send");
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unlike Enter, the button does not check for '$', so text beginning with '$' is
				// sent as an ordinary chat message.
				if (!inpMessage.getText().equals("")) {
					String content = inpMessage.getText();
					
					Thread senderThread = new Thread(new Runnable() {
						public void run() {
							main.sc.sendMessage(new SocketMessage(main.clientID, "ChatMessage", content), false);
							addMessage(new ChatMessage(main.clientUsername, content));
							upd();
						}
					});
					senderThread.start();
					
					inpMessage.setText("");
				}
			}
		});
		
		pnlBottom.add(inpMessage, BorderLayout.CENTER);
		pnlBottom.add(btnSend, BorderLayout.EAST);
		
		setLayout(new BorderLayout());
		
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JScrollPane scpMessages = new JScrollPane(lstMessages);
		scpMessages.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		JPanel pnlTop = new JPanel(new BorderLayout());
		
		JLabel lblTop = new JLabel("Global chat");
		
		JLabel lblIp = new JLabel(main.sc.host+"");
		
		JPanel pnlFront = new JPanel(new BorderLayout());
		JSeparator sepLbl = new JSeparator(JSeparator.HORIZONTAL);
		sepLbl.setForeground(Color.black);
		
		pnlFront.add(sepLbl, BorderLayout.SOUTH);
		pnlFront.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		
		
		pnlTop.add(lblTop, BorderLayout.WEST);
		pnlTop.add(lblIp, BorderLayout.EAST);
		pnlTop.add(pnlFront, BorderLayout.SOUTH);
		
		add(pnlTop, BorderLayout.NORTH);
		add(scpMessages, BorderLayout.CENTER);
		add(pnlBottom, BorderLayout.SOUTH);
		
		setPreferredSize(new Dimension(w, h));
		
		main.pack();
		
		// Moving the scroll bar to its maximum brings the newest message, at the bottom, into
		// view.
		scpMessages.getVerticalScrollBar().setValue(scpMessages.getVerticalScrollBar().getMaximum());
		
		// The input field is a new component after every rebuild, so focus has to be given to it
		// again.
		inpMessage.grabFocus();
	}
}
