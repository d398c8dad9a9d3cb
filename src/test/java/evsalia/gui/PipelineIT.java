/*
 * Runs the whole pipeline through the form for the MAQ map, mapview, Eland and BED aligners and
 * checks the files in the output folder, the monitor's text and the windows opened for motifs and
 * selected peaks. Each test fills a fresh form through run, which waits for the background worker
 * and for Start to be enabled again. The expected peaks follow from extending each read from its
 * 5' end to 200 positions and taking the highest coverage.
 */
package evsalia.gui;

import static evsalia.gui.SwingSupport.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ProgressMonitorEvsalia;

/**
 * The whole pipeline from the form's Start, with the jars in target/ and stubs/bin on the PATH
 * (set by the build), for each aligner.
 */
class PipelineIT {
	@TempDir
	Path dir;
	JFrame frame;
	File out;

	@BeforeAll
	static void startedAsTheReadmeDoes() {
		// what `java -jar target/evsaliaGUI.jar` gives the worker to find the jars beside it
		System.setProperty("java.class.path", new File("target/evsaliaGUI.jar").getAbsolutePath());
	}

	@AfterEach
	void close() throws Exception {
		// Disposes every frame, the text windows a run opened included, so windowText and find in
		// the next test meet only that test's windows.
		onEdt(() -> {
			for (Frame f : Frame.getFrames()) f.dispose();
			return null;
		});
	}

	/** Fills the form, checks the parameters, presses Start and returns the text area once the worker ended. */
	private String run(String alignerKey, String chip, String control, String... keysAndValues) throws Exception {
		frame = startProgram();
		out = dir.resolve("out").toFile();
		choose(frame, "BT_SET_CHIP_FILE", Files.writeString(dir.resolve("chip.reads"), chip, ISO_8859_1).toFile());
		choose(frame, "BT_SET_CONTROL_FILE", Files.writeString(dir.resolve("control.reads"), control, ISO_8859_1).toFile());
		choose(frame, "BT_SET_OUTPUT_DIR", out);
		onEdt(() -> { find(frame, JComboBox.class, null).setSelectedItem(res.getString(alignerKey)); return null; });
		// keysAndValues holds key, value pairs: a BT_ key picks the value as a file in its
		// chooser, and any other key sets the text of the field its label names.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = keysAndValues[i], value = keysAndValues[i + 1];
			if (key.startsWith("BT_")) {
				choose(frame, key, new File(value));
			} else {
				onEdt(() -> { field(frame, key).setText(value); return null; });
			}
		}
		click(frame, res.getString("BT_CHECKPARAM")).get(20, TimeUnit.SECONDS);
		ProgressMonitorEvsalia monitor = find(frame, ProgressMonitorEvsalia.class, null);
		click(monitor, "Start").get(20, TimeUnit.SECONDS);
		// The worker sits in a private field, read by reflection, so the test can block on its
		// result for up to 120 seconds.
		Field task = ProgressMonitorEvsalia.class.getDeclaredField("fPrunTask");
		task.setAccessible(true);
		((SwingWorker<?, ?>) task.get(monitor)).get(120, TimeUnit.SECONDS);
		// the worker's done() has run once Start is enabled again, and leaves no progress dialog open
		waitFor(() -> find(monitor, JButton.class, "Start").isEnabled());
		assertNull(onEdt(() -> findShowing(JProgressBar.class, null)));
		return onEdt(() -> find(monitor, JTextArea.class, null).getText());
	}

	private List<String> lines(String name) throws IOException {
		return Files.readAllLines(new File(out, name).toPath());
	}

	/** Maq's binary .map, gzipped: reads of {chromosome index, 0-based position, 1 if reverse, map quality}. */
	private static String maqMap(int... reads) throws IOException {
		// 1000 bytes hold the 34-byte header and at most eight 120-byte reads.
		ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(-1).putInt(2).putInt(5).put("chr1\0".getBytes()).putInt(5).put("chr2\0".getBytes());
		b.putLong(reads.length / 4);
		for (int i = 0; i < reads.length; i += 4) {
			b.put(new byte[64]).put(new byte[] {36, (byte) reads[i + 3], 0, 0, 0, 0, 0, 0});
			// Position and strand share one int, the position shifted left by one with the strand
			// in the low bit: 1200 reverse gives 2401.
			b.putInt(reads[i]).putInt(reads[i + 1] << 1 | reads[i + 2]).putInt(0).put(new byte[36]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(b.array(), 0, b.position());
		gzip.close();
		// ISO-8859-1 maps each byte to one char and back, so writing the string with it in run
		// restores the exact gzip bytes.
		return bytes.toString(ISO_8859_1);
	}

	@Test
	void maqMapRunDropsLowQualityAndDuplicateReads() throws Exception {
		// the third read is below the quality threshold (30), the fourth repeats the first
		String text = run("AL_MAQ64", maqMap(0, 1000, 0, 60, 0, 1020, 0, 60, 0, 1010, 0, 10, 0, 1000, 0, 60, 0, 1200, 1, 60),
				maqMap(1, 50, 0, 60));
		// The reverse read at 1200 ends at 1236 and reaches back to 1037, so all three kept reads
		// cover 1037..1200 and the summit is (1037 + 1200) / 2 = 1118.
		assertEquals(Arrays.asList("chr1\t1001\t1236\t1118\t3.0"), lines("chip_triangle_standard.peaks"));
		assertEquals(Arrays.asList("chr2\t51\t250\t150\t1.0"), lines("control_triangle_standard.peaks"));
		// The control peak of height 1 counts at every h up to 3, as a ratio of three ChIP reads
		// to one control read gives.
		assertEquals(Arrays.asList("1\t1\t1\t1.0", "2\t1\t1\t1.0", "3\t1\t1\t1.0"), lines("FindPeaksSummary.txt"));
		assertTrue(text.contains("Run FindPeaks for control data"), text);
	}

	@Test
	void mapviewRunWithLengthsButNoMeanSelectsPeaksAndShowsTheMotif() throws Exception {
		String chip = "", control = "";
		for (int pos : new int[] {1001, 1011, 1021}) {
			chip += "r" + pos + "\tchr1\t" + pos + "\t+\t60\t0\t60\t60\t0\t0\t0\t0\t0\t36\tACGT\tIIII\n";
			control += "c" + pos + "\tchr1\t" + (pos * 1000) + "\t+\t60\t0\t60\t60\t0\t0\t0\t0\t0\t36\tACGT\tIIII\n";
		}
		StringBuilder genome = new StringBuilder();
		Random random = new Random(1);
		while (genome.length() < 2000) genome.append("ACGT".charAt(random.nextInt(4)));
		// A fixed seed keeps the genome the same on each run, and the site TTGACGCA is written
		// three times inside the peak; the motif window shows its reverse complement.
		for (int at : new int[] {1070, 1100, 1130}) genome.replace(at, at + 8, "TTGACGCA");
		Files.createDirectory(dir.resolve("genome"));
		Files.writeString(dir.resolve("genome/chr1.fa"), ">chr1\n" + genome + "\n");

		String text = run("AL_MAPVIEW", chip, control, "LB_MINLEN", "100", "LB_MAXLEN", "300",
				"BT_SET_GENOME_DIR", dir.resolve("genome").toString(), "LB_FDR", "0.5");
		// Without a mean length the reads are extended to 200: 1021 + 199 gives the end 1220, and
		// halving 1021..1200, where all three overlap, gives the summit 1110.
		String peak = "chr1\t1001\t1220\t1110\t3.0";
		assertEquals(Arrays.asList(peak), lines("evsaliaPeakSelection.txt"));
		assertTrue(text.contains("Running MEME. This can take some time"), text);
		assertTrue(new File(out, "chip_triangle_standard.wig.gz").isFile());
		assertEquals("Motif 1\nTGCGTCAA\nTGCGTCAA\nTGCGTCAA\n\n", windowText("Motifs"));
		assertEquals(peak + "\n", windowText("Peaks Selected"));
	}

	private String windowText(String title) throws Exception {
		return onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals(title) && f.isShowing()) return find(f, JTextArea.class, null).getText();
			}
			return null;
		});
	}

	@Test
	void elandRunKeepsEveryUniqueReadAndFiltersAgainstControl() throws Exception {
		String unique = "";
		for (String hit : new String[] {"U0\t1\t0\t0\tchr1.fa\t1001", "U1\t0\t1\t0\tchr1.fa\t1011", "U2\t0\t0\t1\tchr1.fa\t1021",
				"U0\t1\t0\t0\tchr2.fa\t1001", "U0\t1\t0\t0\tchr2.fa\t1011"}) {
			unique += "r\tACGTACGTACGTACGTACGTACGTACGTACGTACGT\t" + hit + "\tF\t..\n";
		}
		String[] chip = unique.split("\n");
		String text = run("AL_ELAND", chip[0] + "\nrep\tACGT\tR0\t2\t0\t0\nnm\tACGT\tNM\t0\t0\t0\n" + unique.substring(chip[0].length() + 1),
				chip[0] + "\n" + chip[1] + "\n" + chip[2] + "\n", "LB_THRESHOLD", "2");
		// Only the five unique lines reach chip.reads, the repeat and no-match lines dropped. The
		// chr2 reads at 1001 and 1011 overlap on 1011..1200 with height 2, which gives the end
		// 1210 and the summit 1105.
		assertEquals(Arrays.asList(chip), lines("chip.reads"));
		// the chr1 peak is as high in the control, so only the chr2 peak stays
		assertEquals(Arrays.asList("chr2\t1001\t1210\t1105\t2.0"), lines("chip_triangle_standard.peaks"));
		assertTrue(text.contains("grep olny unique reads from control.reads"), text);
	}

	@Test
	void bedRunSortsTheReadsAndDeletesBlacklistedPeaks() throws Exception {
		String chip = "", control = "chr3\t100\t136\tc\t0\t+\nchr1\t5500\t5536\tc\t0\t+\n";
		for (int pos : new int[] {1100, 1000, 1050, 5100, 5000, 5050}) chip += "chr1\t" + pos + "\t" + (pos + 36) + "\tr\t0\t+\n";
		Path blacklist = Files.writeString(dir.resolve("blacklist.bed"), "chr1\t5250\t6000\n");
		run("AL_BED", chip, control, "BT_SET_BLACKLIST_FILE", blacklist.toString());
		// The ChIP reads are written out of order; the part file for chr1 must hold them sorted by
		// start.
		List<Integer> starts = new ArrayList<Integer>();
		try (GZIPInputStream part = new GZIPInputStream(new FileInputStream(new File(out, "ChIP/chr1.part.bed.gz")))) {
			for (String line : new String(part.readAllBytes()).split("\n")) starts.add(Integer.parseInt(line.split("\t")[1]));
		}
		assertEquals(Arrays.asList(1000, 1050, 1100, 5000, 5050, 5100), starts);
		// BED starts are 0-based, so the read at 1000 begins the peak at 1001; the cluster at 5000
		// would end at 5300 and the control read at 5500 at 5700, both overlapping the blacklisted
		// 5250..6000, so neither peak stays.
		assertEquals(Arrays.asList("chr1\t1001\t1300\t1150\t3.0"), lines("chip_triangle_standard.peaks"));
		assertEquals(Arrays.asList("chr3\t101\t300\t200\t1.0"), lines("control_triangle_standard.peaks"));
	}
}
