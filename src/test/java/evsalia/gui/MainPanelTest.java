/*
 * Drives the parameter form in its own window: each test starts the program afresh and disposes
 * the window after. The tests cover the window title, file choosers filling and clearing their
 * fields, fields shown only for some aligners or once a genome folder is set, and what the check
 * button shows with and without the mandatory files.
 */
package evsalia.gui;

import static evsalia.gui.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ProgressMonitorEvsalia;

class MainPanelTest {
	@TempDir
	Path dir;
	JFrame frame;

	@BeforeEach
	void start() throws Exception {
		frame = startProgram();
	}

	@AfterEach
	void close() throws Exception {
		// EXIT_ON_CLOSE acts only on a close by the user, so disposing the window here does not
		// end the test JVM.
		onEdt(() -> { frame.dispose(); return null; });
	}

	@Test
	void startOpensTheFormInAWindowTitledWithTheAppName() {
		assertEquals(res.getString("TXT_APPNAME"), frame.getTitle());
		assertTrue(frame.getContentPane() instanceof MainPanel);
		assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
	}

	@Test
	void setButtonsShowTheChosenNameAndCancelClearsIt() throws Exception {
		File chip = Files.writeString(dir.resolve("chip.bed"), "").toFile();
		choose(frame, "BT_SET_CHIP_FILE", chip);
		assertEquals("chip.bed", field(frame, "LB_CHIPFILE").getText());
		choose(frame, "BT_SET_OUTPUT_DIR", dir.toFile());
		assertEquals(dir.toFile().getName(), field(frame, "LB_OUTPUTDIR").getText());
		// Cancelling the chooser clears the name shown before.
		choose(frame, "BT_SET_CHIP_FILE", null);
		assertEquals("", field(frame, "LB_CHIPFILE").getText());
	}

	@Test
	void onlyMaqAlignersShowTheQualityField() throws Exception {
		JComboBox<?> aligners = find(frame, JComboBox.class, null);
		onEdt(() -> { aligners.setSelectedItem(res.getString("AL_BED")); return null; });
		assertFalse(field(frame, "LB_MAQQT").isVisible());
		// The quality field follows the selected aligner: hidden for BED, shown for the 128 MAQ
		// aligner.
		onEdt(() -> { aligners.setSelectedItem(res.getString("AL_MAQ128")); return null; });
		assertTrue(field(frame, "LB_MAQQT").isVisible());
	}

	@Test
	void genomeFolderRevealsThePeakSelectionFields() throws Exception {
		assertFalse(field(frame, "LB_FDR").isVisible());
		// Choosing a genome folder shows the peak selection fields, with 300 best peaks by
		// default, and the check button must still fit inside the window.
		choose(frame, "BT_SET_GENOME_DIR", dir.toFile());
		assertTrue(field(frame, "LB_FALSEPOS").isShowing());
		assertTrue(field(frame, "LB_FDR").isShowing());
		assertTrue(field(frame, "LB_BESTPEAKS").isShowing());
		assertEquals("300", field(frame, "LB_BESTPEAKS").getText());
		assertTrue(onEdt(() -> inView(frame, find(frame, JButton.class, res.getString("BT_CHECKPARAM")))));
	}

	@Test
	void checkParametersAsksForMissingFilesThenShowsTheMonitor() throws Exception {
		// The click's task is done only once the modal dialog closes, so the test waits for the
		// dialog, presses OK, and only then waits on the task.
		FutureTask<Void> clicked = click(frame, res.getString("BT_CHECKPARAM"));
		JOptionPane dialog = waitFor(() -> findShowing(JOptionPane.class, null));
		assertTrue(dialog.getMessage().toString().contains("mandatory parameters"));
		assertEquals(JOptionPane.INFORMATION_MESSAGE, dialog.getMessageType());
		onEdt(() -> { find(dialog, JButton.class, "OK").doClick(); return null; });
		clicked.get(20, TimeUnit.SECONDS);

		choose(frame, "BT_SET_CHIP_FILE", Files.writeString(dir.resolve("chip.bed"), "").toFile());
		choose(frame, "BT_SET_CONTROL_FILE", Files.writeString(dir.resolve("control.bed"), "").toFile());
		File output = dir.resolve("out").toFile();
		// The folder out does not exist yet; checking the parameters creates it, hides the check
		// button and brings in the monitor with its Start button in view.
		choose(frame, "BT_SET_OUTPUT_DIR", output);
		click(frame, res.getString("BT_CHECKPARAM")).get(20, TimeUnit.SECONDS);
		assertTrue(output.isDirectory());
		assertFalse(onEdt(() -> find(frame, JButton.class, res.getString("BT_CHECKPARAM")).isShowing()));
		ProgressMonitorEvsalia monitor = find(frame, ProgressMonitorEvsalia.class, null);
		assertTrue(onEdt(() -> inView(frame, find(monitor, JButton.class, "Start"))));
	}

	/** Whether the component shows inside the window, not cut off by its edge. */
	private static boolean inView(JFrame frame, JComponent c) {
		// A height above zero rules out a collapsed component, and the bounds are taken into the
		// content pane's coordinates, so a part cut off by the window's edge fails the containment
		// test.
		return c.isShowing() && c.getHeight() > 0 && frame.getContentPane().getBounds()
				.contains(SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), frame.getContentPane()));
	}
}
