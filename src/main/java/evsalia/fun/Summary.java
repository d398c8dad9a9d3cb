package evsalia.fun;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class Summary {

	/**
	 * Writes a line for each whole height h from 1 to the highest ChIP peak height: h, the ChIP
	 * peaks with height >= h, the control peaks with height x ratio >= h, and the FDR (control
	 * count / ChIP count, at most 1), tab-separated. ratio is ChIP reads / control reads.
	 */
	public static void createSummary (double ratio, File outputDir, String chipFilename, String controlFilename, String summaryFilename) {
		ArrayList<Float> chipHeights    = readHeights(new File(outputDir, chipFilename));
		ArrayList<Float> controlHeights = readHeights(new File(outputDir, controlFilename));
		float maxHeight = 0;
		for (Float h : chipHeights) {
			maxHeight = Math.max(maxHeight, h);
		}
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(outputDir, summaryFilename)));
			for (int h = 1; h <= maxHeight; h++) {
				int chipCount = 0;
				int controlCount = 0;
				for (Float height : chipHeights) {
					if (height >= h) chipCount++;
				}
				// with a ratio of NaN no control peak counts
				for (Float height : controlHeights) {
					if (height * ratio >= h) controlCount++;
				}
				double fdr = Math.min(1.0, (1.0 * controlCount) / chipCount);
				bw.write(h + "\t" + chipCount + "\t" + controlCount + "\t" + fdr + "\n");
			}
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static ArrayList<Float> readHeights (File file) {
		Matcher matcher;
		String s;
		ArrayList<Float> heights = new ArrayList<Float>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			while ((s = br.readLine()) != null) {
				matcher = FilterPeaks.PEAK_LINE.matcher(s);
				if (matcher.find()) {
					heights.add(Float.parseFloat(matcher.group(5)));
				}
			}
			br.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return heights;
	}
}
