package evsalia.gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the program: a window titled with the application name that holds the parameter form.
 */
public class EvsaliaGUI {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(MainPanel.res.getString("TXT_APPNAME"));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setContentPane(new MainPanel());
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
