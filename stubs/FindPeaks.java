import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for FindPeaks.jar, the outside peak caller. Usage, as the worker builds it:
 * FindPeaks -aligner maq|mapview|eland|elandext|bed [-maq_read_size 64|128] [-qualityfilter Q]
 * -eff_frac F -duplicatefilter -input <files...> -name N -output DIR -minimum M -dist_type 1 [mean [max min]].
 * Each read is extended from its 5' end to the mean fragment length (200 when none is given); a
 * peak is a maximal run of covered positions whose highest coverage reaches M. Writes
 * DIR/N_triangle_standard.peaks and DIR/N_triangle_standard.wig.gz and prints "Reads used: <count>".
 */
public class FindPeaks {
	public static void main(String[] args) {
		String aligner = null, name = null, output = null;
		int readSize = 64, quality = 0, minimum = 1, mean = 200;
		boolean duplicateFilter = false;
		List<String> inputs = new ArrayList<String>();
		try {
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
				case "-aligner": aligner = args[++i]; break;
				case "-maq_read_size": readSize = Integer.parseInt(args[++i]); break;
				case "-qualityfilter": quality = Integer.parseInt(args[++i]); break;
				case "-eff_frac": i++; break; // not used by the stand-in
				case "-duplicatefilter": duplicateFilter = true; break;
				case "-input":
					while (i + 1 < args.length && !args[i + 1].startsWith("-")) inputs.add(args[++i]);
					break;
				case "-name": name = args[++i]; break;
				case "-output": output = args[++i]; break;
				case "-minimum": minimum = Integer.parseInt(args[++i]); break;
				case "-dist_type":
					i++;
					if (i + 1 < args.length) mean = Integer.parseInt(args[++i]);
					break;
				default: // the maximal and minimal lengths after the mean are not used
				}
			}
			// per chromosome: coverage change at each position
			Map<String, TreeMap<Integer, Integer>> changes = new TreeMap<String, TreeMap<Integer, Integer>>();
			Set<String> seen = new HashSet<String>();
			int used = 0;
			for (String input : inputs) {
				for (Read read : readAll(aligner, readSize, new File(input))) {
					if (read.quality < quality) continue;
					if (duplicateFilter && !seen.add(read.chrom + ":" + read.fivePrime + read.reverse)) continue;
					used++;
					int start = read.reverse ? Math.max(1, read.fivePrime - mean + 1) : read.fivePrime;
					int end = read.reverse ? read.fivePrime : read.fivePrime + mean - 1;
					TreeMap<Integer, Integer> change = changes.computeIfAbsent(read.chrom, k -> new TreeMap<Integer, Integer>());
					change.merge(start, 1, Integer::sum);
					change.merge(end + 1, -1, Integer::sum);
				}
			}
			writePeaks(changes, new File(output, name + "_triangle_standard.peaks"),
					new File(output, name + "_triangle_standard.wig.gz"), name, minimum);
			System.out.println("Reads used: " + used);
		} catch (IOException | RuntimeException e) {
			System.out.println("Error: " + e);
			System.exit(1);
		}
	}

	private static List<Read> readAll(String aligner, int readSize, File file) throws IOException {
		if (aligner.equals("maq")) return Read.readMaq(file, readSize);
		List<Read> reads = new ArrayList<Read>();
		BufferedReader br = Read.open(file);
		String s;
		while ((s = br.readLine()) != null) {
			Read read = Read.parse(aligner, s);
			if (read != null) reads.add(read);
		}
		br.close();
		return reads;
	}

	private static void writePeaks(Map<String, TreeMap<Integer, Integer>> changes, File peaksFile, File wigFile,
			String name, int minimum) throws IOException {
		BufferedWriter peaks = new BufferedWriter(new FileWriter(peaksFile));
		BufferedWriter wig = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(wigFile))));
		wig.write("track type=wiggle_0 name=" + name + "\n");
		for (Map.Entry<String, TreeMap<Integer, Integer>> chrom : changes.entrySet()) {
			int cover = 0, from = 0, left = 0, height = 0, summit = 0;
			for (Map.Entry<Integer, Integer> change : chrom.getValue().entrySet()) {
				int pos = change.getKey();
				if (cover > 0) {
					// positions from..pos-1 have this coverage
					wig.write("variableStep chrom=" + chrom.getKey() + " span=" + (pos - from) + "\n" + from + "\t" + cover + "\n");
					if (cover > height) {
						height = cover;
						summit = (from + pos - 1) / 2;
					}
				}
				int next = cover + change.getValue();
				if (cover == 0 && next > 0) {
					left = pos;
					height = 0;
				}
				if (cover > 0 && next == 0 && height >= minimum) {
					peaks.write(chrom.getKey() + "\t" + left + "\t" + (pos - 1) + "\t" + summit + "\t" + (float) height + "\n");
				}
				cover = next;
				from = pos;
			}
		}
		peaks.close();
		wig.close();
	}
}
