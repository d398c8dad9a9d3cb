/*
 * Checks the lines Summary writes from two small peak files, for ratios above and below one and
 * for an infinite or NaN ratio.
 */
package evsalia.fun;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummaryTest {
	@TempDir
	Path dir;

	@BeforeEach
	void peaks() throws Exception {
		Files.writeString(dir.resolve("chip.peaks"),
				"chr1\t100\t300\t200\t3.0\nchr1\t900\t1100\t1000\t5.0\nchr2.fa\t100\t300\t200\t2.5\n");
		Files.writeString(dir.resolve("control.peaks"),
				"chr1\t100\t300\t200\t1.0\nchr1\t900\t1100\t1000\t2.0\nchr2\t100\t300\t200\t3.0\n");
	}

	@Test
	void countsPeaksByHeightWithControlScaledByTheRatio() throws Exception {
		Summary.createSummary(2.0, dir.toFile(), "chip.peaks", "control.peaks", "summary.txt");
		// With ratio 2 the control heights 1, 2, 3 count as 2, 4, 6, so at h = 4 one ChIP peak
		// meets two control ones and the FDR is capped at 1.0.
		assertEquals(Arrays.asList("1\t3\t3\t1.0", "2\t3\t3\t1.0", "3\t2\t2\t1.0", "4\t1\t2\t1.0", "5\t1\t1\t1.0"),
				Files.readAllLines(dir.resolve("summary.txt")));
		Summary.createSummary(0.5, dir.toFile(), "chip.peaks", "control.peaks", "summary.txt");
		// With ratio 0.5 they count as 0.5, 1, 1.5: two of them reach h = 1, giving 2 / 3, and
		// none reach 2.
		assertEquals(Arrays.asList("1\t3\t2\t0.6666666666666666", "2\t3\t0\t0.0", "3\t2\t0\t0.0", "4\t1\t0\t0.0",
				"5\t1\t0\t0.0"), Files.readAllLines(dir.resolve("summary.txt")));
	}

	@Test
	void controlWithoutReadsGivesNoException() throws Exception {
		Summary.createSummary(1.0 / 0, dir.toFile(), "chip.peaks", "control.peaks", "summary.txt");
		// An infinite ratio lifts every control height past every h, so all three count.
		assertEquals("1\t3\t3\t1.0", Files.readAllLines(dir.resolve("summary.txt")).get(0));
		Summary.createSummary(0.0 / 0, dir.toFile(), "chip.peaks", "control.peaks", "summary.txt");
		assertEquals("5\t1\t0\t0.0", Files.readAllLines(dir.resolve("summary.txt")).get(4));
	}
}
