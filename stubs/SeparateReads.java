/*
 * Copies each line that Read.parse accepts into one gzip file per chromosome, with ".fa" dropped
 * from the name; every writer stays open until the input ends.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for SeparateReads.jar, the outside program that splits reads per chromosome.
 * Usage: SeparateReads <bed|eland|elandext> <readsFile> <dir>. Writes each read line unchanged to
 * dir/<chromosome>.part.<type>.gz.
 */
public class SeparateReads {
	public static void main(String[] args) {
		try {
			String type = args[0];
			Map<String, BufferedWriter> parts = new HashMap<String, BufferedWriter>();
			BufferedReader br = Read.open(new File(args[1]));
			int count = 0;
			String s;
			while ((s = br.readLine()) != null) {
				Read read = Read.parse(type, s);
				if (read == null) continue;
				String chrom = read.chrom.replace(".fa", "");
				if (!parts.containsKey(chrom)) {
					File part = new File(args[2], chrom + ".part." + type + ".gz");
					parts.put(chrom, new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(part)))));
				}
				parts.get(chrom).write(s + "\n");
				count++;
			}
			br.close();
			for (BufferedWriter part : parts.values()) {
				part.close();
			}
			System.out.println("Reads separated: " + count + " into " + parts.size() + " files");
		} catch (IOException | RuntimeException e) {
			System.out.println("Error: " + e);
			System.exit(1);
		}
	}
}
