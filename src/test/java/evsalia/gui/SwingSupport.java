package evsalia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the program's windows from a test as a user would, through the Swing event thread. */
final class SwingSupport {
	static final ResourceBundle res = ResourceBundle.getBundle("evsalia");

	/** Starts the program and returns its new window. */
	static JFrame startProgram() throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		EvsaliaGUI.main(new String[0]);
		return (JFrame) waitFor(() -> Arrays.stream(Frame.getFrames())
				.filter(f -> !before.contains(f) && f.isShowing()).findFirst().orElse(null));
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Polls on the event thread until the call gives a value other than null or false. */
	static <T> T waitFor(Callable<T> call) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(call);
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A component of this type in any showing window, or null. */
	static <T extends Component> T findShowing(Class<T> type, String text) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		if (c instanceof JLabel) return ((JLabel) c).getText();
		return null;
	}

	/** The field that the label with the bundle's text for key names. */
	static JTextField field(Container root, String key) {
		return (JTextField) find(root, JLabel.class, res.getString(key) + " ").getLabelFor();
	}

	/** Clicks later on the event thread; the task is done when the click's listeners returned. */
	static FutureTask<Void> click(Container root, String text) {
		AbstractButton button = find(root, AbstractButton.class, text);
		FutureTask<Void> task = new FutureTask<Void>(button::doClick, null);
		SwingUtilities.invokeLater(task);
		return task;
	}

	/** Clicks the Set button of key and picks file in the chooser it opens, or cancels for null. */
	static void choose(Container root, String key, File file) throws Exception {
		FutureTask<Void> clicked = click(root, res.getString(key));
		JFileChooser chooser = waitFor(() -> findShowing(JFileChooser.class, null));
		onEdt(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
			return null;
		});
		clicked.get(20, TimeUnit.SECONDS);
	}
}
