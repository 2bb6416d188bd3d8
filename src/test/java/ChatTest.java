import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Two users, alice and bob, on the server that the first start runs; the tests go in order.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ChatTest {
	/**
	 * Static, because JUnit makes a new instance per test and later tests reuse these windows.
	 */
	static Main alice, bob;
	
	static Main start() throws Exception {
		// Main.main returns no window, so the new one is whichever Main frame was not open before.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Main.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Main && !before.contains(f))
				return (Main) f;
		}
		throw new AssertionError("no window");
	}
	
	// The last component of that type (the last button is Send, after the scroll bars' arrows).
	static <T extends Component> T find(Container c, Class<T> type) {
		T found = null;
		for (Component child : c.getComponents()) {
			T t = child instanceof Container ? find((Container) child, type) : null;
			// A later match at this level overrides an earlier one, and a matching child wins over
			// its own descendants.
			found = type.isInstance(child) ? type.cast(child) : t != null ? t : found;
		}
		return found;
	}
	
	// Enters text in the window's field, with Enter or with its button.
	static void enter(Container window, String text, boolean byButton) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(window, JTextField.class).setText(text);
			if (byButton)
				find(window, JButton.class).doClick();
			else
				find(window, JTextField.class).postActionEvent();
		});
	}
	
	// The chat list's rows as MessageRenderer draws them, a row's labels joined by ": ".
	static List<String> rows(Main m) throws Exception {
		List<String> rows = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JList<?> list = find(m, JList.class);
			// With no list yet, this gives no rows rather than failing.
			for (int i = 0; list != null && i < list.getModel().getSize(); i++) {
				// A fresh renderer, not selected and not focused, so rows read the same whatever
				// the list's state.
				Container c = (Container) new MessageRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
				String row = "";
				for (Component label : c.getComponents())
					row += (row.isEmpty() ? "" : ": ")+((JLabel) label).getText();
				rows.add(row);
			}
		});
		return rows;
	}
	
	// Live threads that run code of the given class, in the given state if one is given.
	static long threads(String type, Thread.State... state) {
		// Only the first given state is used. A thread counts if any frame of its stack belongs to
		// that class.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> (state.length == 0 || e.getKey().getState() == state[0])
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(type))).count();
	}
	
	static void await(Main m, String text) throws Exception {
		// Polls for up to 200 × 50 ms, about ten seconds, then asserts once more to report the
		// rows.
		for (int i = 0; i < 200 && !rows(m).toString().contains(text); i++)
			Thread.sleep(50);
		assertTrue(rows(m).toString().contains(text), rows(m)+" lacks "+text);
	}
	
	// Waits for the rows u0 to u(n-1) that end with the text.
	static void awaitAll(Main m, int n, String text) throws Exception {
		List<String> want = new ArrayList<>();
		for (int i = 0; i < n; i++)
			want.add("u"+i+text);
		for (int i = 0; i < 200 && !rows(m).containsAll(want); i++)
			Thread.sleep(50);
		assertTrue(rows(m).containsAll(want), rows(m)+" lacks some u"+text);
	}
	
	@Test
	@Order(1)
	void firstStartRunsServerAndSecondUsesIt() throws Exception {
		alice = start();
		assertNull(alice.sc.socket); // nothing answered, so it started its own server
		JDialog prompt = (JDialog) alice.getOwnedWindows()[0];
		assertTrue(prompt.isVisible());
		assertEquals("Java Chat", prompt.getTitle());
		assertEquals("Java Chat", alice.getTitle());
		
		bob = start();
		assertNotNull(bob.sc.socket);
		assertTrue(bob.checkForServer());
	}
	
	@Test
	@Order(2)
	void joinWelcomesWithUsersOnline() throws Exception {
		Window prompt = alice.getOwnedWindows()[0];
		// An empty name is refused, so the prompt stays open.
		enter(prompt, "", false);
		assertTrue(prompt.isVisible());
		enter(prompt, "alice", false);
		await(alice, "Welcome to the server!<br>No-one is online.");
		
		enter(bob.getOwnedWindows()[0], "bob", true);
		// The "<" after alice's name means no other user is listed.
		await(bob, "Users online: alice<");
	}
	
	@Test
	@Order(3)
	void othersSeeJoin() throws Exception {
		await(alice, "bob connected.");
		assertEquals("bob", alice.getUsername(bob.clientID));
		
		// Fifty join at once: alice sees each of them, and the next to join has them all listed.
		SocketClient[] many = new SocketClient[50];
		Thread[] joins = new Thread[many.length];
		for (int i = 0; i < many.length; i++) {
			SocketClient sc = many[i] = new SocketClient(27091);
			String name = "u"+i;
			// Each join sends from its own thread, so the fifty connections reach the server
			// concurrently.
			joins[i] = new Thread(() -> sc.sendMessage(new SocketMessage(name, "Connection", name), false));
			joins[i].start();
		}
		for (Thread join : joins)
			join.join();
		awaitAll(alice, many.length, " connected.");
		SocketClient next = new SocketClient(27091);
		SocketMessage welcome = next.sendMessage(new SocketMessage("next", "Connection", "next"), true);
		// This is 52: alice, bob and u0 to u49.
		assertEquals(2+many.length, ((UsernameID[]) welcome.objContent).length);
		
		next.sendMessage(new SocketMessage("next", "Disconnection", "next"), false);
		for (int i = 0; i < many.length; i++)
			many[i].sendMessage(new SocketMessage("u"+i, "Disconnection", "u"+i), false);
		awaitAll(alice, many.length, " disconnected.");
	}
	
	@Test
	@Order(4)
	void chatShowsForSenderAndIsRelayed() throws Exception {
		// The row count before sending is where the relayed line must land if nothing else was
		// sent.
		int seen = rows(bob).size();
		enter(alice, "", false);
		enter(alice, "hi bob", false);
		await(alice, "alice: hi bob");
		await(bob, "alice: hi bob");
		assertEquals(seen, rows(bob).indexOf("alice: hi bob")); // the empty line was not sent
		
		enter(bob, "hi alice", true);
		await(bob, "bob: hi alice");
		await(alice, "bob: hi alice");
	}
	
	@Test
	@Order(5)
	void leavingIsSeenAndDropped() throws Exception {
		Main carol = start();
		enter(carol.getOwnedWindows()[0], "carol", false);
		await(alice, "carol connected.");
		carol.sc.sendMessage(new SocketMessage(carol.clientID, "Disconnection", carol.clientUsername), false);
		await(alice, "carol disconnected.");
		await(bob, "carol disconnected.");
		
		// erin's connection ends without a disconnection message, and another ends before it sends anything.
		Main erin = start();
		enter(erin.getOwnedWindows()[0], "erin", false);
		await(alice, "erin connected.");
		erin.sc.socket.close();
		await(alice, "erin disconnected.");
		// This connection closes without sending a single message.
		new Socket("localhost", 27091).close();
		
		Main dave = start();
		enter(dave.getOwnedWindows()[0], "dave", false);
		await(dave, "Users online: alice, bob<");
		// The server keeps a thread for alice, bob and dave alone; carol's and erin's readers wait for another server.
		for (int i = 0; i < 200 && (threads("SocketServer$1$1") != 3 || threads("Main$2", Thread.State.WAITING) != 2); i++)
			Thread.sleep(50);
		assertEquals(3, threads("SocketServer$1$1"));
		assertEquals(2, threads("Main$2", Thread.State.WAITING));
	}
	
	@Test
	@Order(6)
	void commandIsNotSent() throws Exception {
		enter(alice, "$help", false);
		await(alice, "Commands are still being worked on.");
		enter(alice, "after", false);
		await(bob, "alice: after");
		assertFalse(rows(bob).toString().contains("help"));
	}
	
	@Test
	@Order(7)
	void changeServerKeepsReceiving() throws Exception {
		// An empty address and an incomplete IP both give null.
		assertNull(bob.searchForAddress("", false));
		assertNull(bob.searchForAddress("127.0.0", true));
		
		// Runs on the event thread because changing the address updates the window.
		SwingUtilities.invokeAndWait(() -> bob.changeAddress(bob.searchForAddress("localhost", false)));
		// The "]" makes the reconnect the last two rows alice has.
		await(alice, "bob disconnected., bob connected.]");
		await(bob, "[<html><body>Welcome to the server!<br>Users online: alice, dave<");
		
		enter(alice, "m1", false);
		enter(alice, "m2", false);
		// m1 must arrive before m2, and both must be the newest rows.
		await(bob, "alice: m1, alice: m2]");
	}
}
