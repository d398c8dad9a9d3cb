/*
 * Checks DeleteRegions on small files in a temporary folder: a blacklist name with or without
 * ".fa" matches a peak either way, a line that is not a peak stays, and a peak goes when it
 * overlaps or only touches a region of its own chromosome.
 */
package evsalia.fun;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteRegionsTest {
	@TempDir
	Path dir;

	@Test
	void deletesThePeaksInBlacklistedRegions() throws Exception {
		Path blacklist = Files.writeString(dir.resolve("blacklist.bed"), "chr1\t1000\t2000\nchr2.fa\t500\t600\n");
		Path peaks = Files.writeString(dir.resolve("chip.peaks"),
				"peaks of chip\n"
				+ "chr1.fa\t1500\t1700\t1600\t12.0\n"
				+ "chr1.fa\t3000\t3200\t3100\t9.0\n"
				+ "chr2\t550\t700\t600\t4.0\n");
		DeleteRegions.runDeleteRegions(blacklist.toFile(), peaks.toFile());
		// The chr1.fa peak at 1500..1700 lies inside chr1's 1000..2000 and the chr2 peak at
		// 550..700 overlaps 500..600, so only the header and the peak at 3000 stay.
		assertEquals(Arrays.asList("peaks of chip", "chr1.fa\t3000\t3200\t3100\t9.0"), Files.readAllLines(peaks));
	}

	@Test
	void touchingARegionDeletesAndAnotherChromosomeDoesNot() throws Exception {
		Path blacklist = Files.writeString(dir.resolve("blacklist.bed"), "chr1\t1000\t2000\n");
		Path peaks = Files.writeString(dir.resolve("chip.peaks"),
				"chr1\t800\t1000\t900\t5.0\n"      // ends on the region's start
				+ "chr1\t2000\t2100\t2050\t5.0\n"  // starts on the region's end
				+ "chr1\t700\t999\t800\t5.0\n"
				+ "chr1\t2001\t2100\t2050\t5.0\n"
				+ "chr10\t1500\t1600\t1550\t5.0\n");
		DeleteRegions.runDeleteRegions(blacklist.toFile(), peaks.toFile());
		assertEquals(Arrays.asList("chr1\t700\t999\t800\t5.0", "chr1\t2001\t2100\t2050\t5.0",
				"chr10\t1500\t1600\t1550\t5.0"), Files.readAllLines(peaks));
	}
}
