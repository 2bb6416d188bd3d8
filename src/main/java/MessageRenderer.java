/*
 * Draws each chat list cell with a single panel that is reused for every row, cleared and filled
 * again on each call. A "Normal" message shows a bold name above plain text.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class MessageRenderer extends JPanel implements ListCellRenderer {
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		removeAll();
		ChatMessage cm = (ChatMessage)value;

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		if (cm.type.equals("Normal")) {
			JLabel lblUsername = new JLabel(cm.username);
			lblUsername.setFont(new Font("SansSerif", Font.BOLD, 12));

			JLabel lblContent = new JLabel(cm.content);
			lblContent.setFont(new Font("SansSerif", Font.PLAIN, 12));

			setLayout(new BorderLayout());

			add(lblUsername, BorderLayout.NORTH);
			add(lblContent, BorderLayout.SOUTH);
		} else if (cm.type.equals("Connection") || cm.type.equals("Disconnection") || cm.type.equals("Special")) {
			// Connection shows "name connected." and Disconnection "name disconnected."; Special
			// replaces that text with its own content. Other types leave the cell empty.
			JLabel lblMessage = new JLabel(cm.username+(cm.type.equals("Connection") ? " connected." : " disconnected."));
			
			if (cm.type.equals("Special")) {
				lblMessage.setText(cm.content);
			}
			
			lblMessage.setFont(new Font("SansSerif", Font.ITALIC, 12));
			
			add(lblMessage);
		}

		return this;
	}
}
