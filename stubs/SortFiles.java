import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for SortFiles.jar, the outside program that sorts the per-chromosome read files.
 * Usage: SortFiles <bed|eland|elandext> <dir> <files...>. Sorts each gzipped file by the reads'
 * 5' position, in place.
 */
public class SortFiles {
	public static void main(String[] args) {
		try {
			String type = args[0];
			for (int i = 2; i < args.length; i++) {
				File file = new File(args[i]);
				List<String> lines = new ArrayList<String>();
				// each line is parsed once; equal lines have the same position
				Map<String, Integer> fivePrime = new HashMap<String, Integer>();
				BufferedReader br = Read.open(file);
				String s;
				while ((s = br.readLine()) != null) {
					Read read = Read.parse(type, s);
					if (read == null) continue;
					lines.add(s);
					fivePrime.put(s, read.fivePrime);
				}
				br.close();
				lines.sort(Comparator.comparingInt(fivePrime::get));
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file))));
				for (String line : lines) {
					bw.write(line + "\n");
				}
				bw.close();
				System.out.println("Sorted " + lines.size() + " reads in " + file.getName());
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("Error: " + e);
			System.exit(1);
		}
	}
}
