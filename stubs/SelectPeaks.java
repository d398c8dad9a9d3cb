import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain stand-in for evsalia.jar, the outside peak-selection and motif program, whose real work
 * would outgrow the whole project. Usage, as the worker builds it:
 * -meme K -name FILE -f PEAKS (-fdr X | -n X) [-b B] -o DIR -l SUMMARY -g GENOMEDIR -w WIG.
 * The height threshold is the lowest height of the summary whose FDR is at most X (-fdr) or whose
 * control count is at most X (-n); the peaks at or above it go to DIR/FILE, highest first. The
 * motif is the most frequent 8-mer within 50 bp of the summits of the B highest selected peaks,
 * printed as MEME's sites are: "MEME found a new motif", then "site <n> <SEQUENCE> <strand>".
 */
public class SelectPeaks {
	public static void main(String[] args) {
		String name = null, peaksFile = null, outputDir = null, summaryFile = null, genomeDir = null, wigFile = null;
		Double fdr = null, falsePositives = null;
		int best = Integer.MAX_VALUE;
		try {
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
				case "-meme": i++; break; // the stand-in finds the motif itself
				case "-name": name = args[++i]; break;
				case "-f": peaksFile = args[++i]; break;
				case "-fdr": fdr = Double.parseDouble(args[++i]); break;
				case "-n": falsePositives = Double.parseDouble(args[++i]); break;
				case "-b": best = Integer.parseInt(args[++i]); break;
				case "-o": outputDir = args[++i]; break;
				case "-l": summaryFile = args[++i]; break;
				case "-g": genomeDir = args[++i]; break;
				case "-w": wigFile = args[++i]; break;
				default:
				}
			}
			System.out.println("Reading file with peaks");
			List<String[]> peaks = new ArrayList<String[]>();
			for (String line : lines(new File(peaksFile))) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 5 && f[4].matches("[0-9.]+")) peaks.add(new String[] {line, f[0], f[3], f[4]});
			}
			System.out.println("Reading wig file");
			BufferedReader wig = Read.open(new File(wigFile));
			int wigLines = 0;
			while (wig.readLine() != null) wigLines++;
			wig.close();
			System.out.println("wig file read: " + wigLines + " lines");

			double threshold = Double.MAX_VALUE;
			for (String line : lines(new File(summaryFile))) {
				String[] f = line.split("\t");
				if (fdr != null ? Double.parseDouble(f[3]) <= fdr : Double.parseDouble(f[2]) <= falsePositives) {
					threshold = Double.parseDouble(f[0]);
					break;
				}
			}
			List<String[]> selected = new ArrayList<String[]>();
			for (String[] peak : peaks) {
				if (Double.parseDouble(peak[3]) >= threshold) selected.add(peak);
			}
			selected.sort((a, b) -> Double.compare(Double.parseDouble(b[3]), Double.parseDouble(a[3])));
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(outputDir, name)));
			for (String[] peak : selected) {
				bw.write(peak[0] + "\n");
			}
			bw.close();
			System.out.println("Selected " + selected.size() + " peaks at height " + threshold + " or above");

			Map<String, String> genome = new HashMap<String, String>();
			List<String> sequences = new ArrayList<String>();
			for (String[] peak : selected.subList(0, Math.min(best, selected.size()))) {
				String chrom = peak[1].replace(".fa", "");
				if (!genome.containsKey(chrom)) genome.put(chrom, fasta(new File(genomeDir, chrom + ".fa")));
				String chromSeq = genome.get(chrom);
				int summit = Integer.parseInt(peak[2]) - 1;
				sequences.add(chromSeq.substring(Math.max(0, Math.min(chromSeq.length(), summit - 50)),
						Math.min(chromSeq.length(), summit + 51)));
			}
			System.out.println("Genomic sequences of candidate peaks are set");
			System.out.println("This can take some time. Please wait");
			printMotif(sequences);
		} catch (IOException | RuntimeException e) {
			System.out.println("Error: " + e);
			System.exit(1);
		}
	}

	private static void printMotif(List<String> sequences) {
		// an 8-mer counts on both strands
		TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		for (String seq : sequences) {
			for (int i = 0; i + 8 <= seq.length(); i++) {
				String word = seq.substring(i, i + 8);
				if (word.matches("[ACGT]+")) {
					counts.merge(word, 1, Integer::sum);
					counts.merge(reverseComplement(word), 1, Integer::sum);
				}
			}
		}
		String motif = null;
		for (Map.Entry<String, Integer> count : counts.entrySet()) {
			if (motif == null || count.getValue() > counts.get(motif)) motif = count.getKey();
		}
		if (motif == null) return;
		String reverse = reverseComplement(motif);
		System.out.println("MEME found a new motif");
		for (int n = 0; n < sequences.size(); n++) {
			String seq = sequences.get(n);
			for (int i = 0; i + 8 <= seq.length(); i++) {
				String word = seq.substring(i, i + 8);
				if (word.equals(motif)) System.out.println("site " + (n + 1) + " " + motif + " +");
				else if (word.equals(reverse)) System.out.println("site " + (n + 1) + " " + motif + " -");
			}
		}
	}

	private static String reverseComplement(String word) {
		return new StringBuilder(word).reverse().toString()
				.replace('A', 't').replace('T', 'a').replace('C', 'g').replace('G', 'c').toUpperCase();
	}

	private static List<String> lines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String s;
		while ((s = br.readLine()) != null) lines.add(s);
		br.close();
		return lines;
	}

	private static String fasta(File file) throws IOException {
		StringBuilder seq = new StringBuilder();
		for (String line : lines(file)) {
			if (!line.startsWith(">")) seq.append(line.trim().toUpperCase());
		}
		return seq.toString();
	}
}
