import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
				BufferedReader br = Read.open(file);
				String s;
				while ((s = br.readLine()) != null) {
					if (Read.parse(type, s) != null) lines.add(s);
				}
				br.close();
				lines.sort(Comparator.comparingInt((String line) -> Read.parse(type, line).fivePrime));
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
