/*
 * Runs FilterPeaks in a child JVM on temporary chip and control peak files and checks its exit
 * value, the chip file it rewrites and its usage message.
 */
package evsalia.fun;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FilterPeaks as its own command line, as PIPELINE.md's job 7 starts it. */
class FilterPeaksTest {
	@TempDir
	Path dir;

	/**
	 * The child loads the classes from target/classes, so they must be compiled first; the exit
	 * value is read only after waitFor, and the error stream is read only by the test that asks
	 * for it.
	 */
	private Process run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				new File("target/classes").getAbsolutePath(), "evsalia.fun.FilterPeaks"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).start();
		process.waitFor();
		return process;
	}

	@Test
	void filtersTheChipPeaksInPlace() throws Exception {
		Path chip = Files.writeString(dir.resolve("chip.peaks"),
				"track peaks\n"
				+ "chr1\t100\t300\t200\t2.0\n"        // below the threshold
				+ "chr1\t1000\t1400\t1200\t30.0\n"    // control is strong where both profiles cross
				+ "chr1\t5000\t5400\t5200\t30.0\n"    // control summit far off: weak at the crossing
				+ "chr1\t8000\t8200\t8100\t12.0\n"    // weak control
				+ "chr2\t100\t300\t200\t12.0\n");     // no control on this chromosome
		Path control = Files.writeString(dir.resolve("control.peaks"),
				"chr1.fa\t1100\t1300\t1200\t20.0\n"
				+ "chr1.fa\t5350\t5600\t5500\t20.0\n"
				+ "chr1.fa\t8100\t8300\t8200\t4.0\n");
		assertEquals(0, run("-f", chip.toString(), "-c", control.toString(), "-t", "3", "-v", "2").exitValue());
		// The header line and the last three peaks remain in file order; the peak below the
		// threshold and the one under strong control are gone.
		assertEquals(Arrays.asList("track peaks", "chr1\t5000\t5400\t5200\t30.0", "chr1\t8000\t8200\t8100\t12.0",
				"chr2\t100\t300\t200\t12.0"), Files.readAllLines(chip));
	}

	@Test
	void aMissingControlFileFailsAndLeavesTheChipPeaks() throws Exception {
		Path chip = Files.writeString(dir.resolve("chip.peaks"), "chr1\t100\t300\t200\t2.0\n");
		// A control file that does not exist gives a non-zero exit, and the chip peaks stay as
		// written.
		assertNotEquals(0, run("-f", chip.toString(), "-c", dir.resolve("none.peaks").toString(), "-t", "3", "-v", "2").exitValue());
		assertEquals(Arrays.asList("chr1\t100\t300\t200\t2.0"), Files.readAllLines(chip));
	}

	@Test
	void tooFewArgumentsPrintTheUsage() throws Exception {
		// With only -f given, the usage goes to standard error with exit value 1.
		Process process = run("-f", "chip.peaks");
		assertEquals(1, process.exitValue());
		String err = new String(process.getErrorStream().readAllBytes());
		assertTrue(err.contains("Too few arguments") && err.contains("-t <threshold"), err);
	}
}
