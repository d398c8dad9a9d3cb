import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in support, not the real aligners' code: one aligned read as the stand-ins for
 * SeparateReads.jar, SortFiles.jar and FindPeaks.jar read it, parsed from the formats listed in
 * PIPELINE.md (bed, eland, elandext, mapview and Maq's binary .map).
 */
class Read {
	private static final Pattern ELANDEXT_HIT = Pattern.compile("([^,:\\s]+):(\\d+)([FR])");

	String chrom;
	/** 1-based position of the read's 5' end */
	int fivePrime;
	boolean reverse;
	int quality;

	private Read(String chrom, int start, int length, boolean reverse, int quality) {
		this.chrom = chrom;
		this.reverse = reverse;
		this.fivePrime = reverse ? start + length - 1 : start;
		this.quality = quality;
	}

	/** The read of one line of a text format, or null when the line holds none. */
	static Read parse(String type, String line) {
		String[] f = line.trim().split("\\s+");
		try {
			if (type.equals("bed")) {
				int start = Integer.parseInt(f[1]);
				return new Read(f[0], start + 1, Integer.parseInt(f[2]) - start, f[5].equals("-"), 0);
			}
			if (type.equals("eland")) {
				return new Read(f[6], Integer.parseInt(f[7]), f[1].length(), f[8].equals("R"), 0);
			}
			if (type.equals("elandext")) {
				Matcher m = ELANDEXT_HIT.matcher(f[3]);
				return m.find() ? new Read(m.group(1), Integer.parseInt(m.group(2)), f[1].length(), m.group(3).equals("R"), 0) : null;
			}
			if (type.equals("mapview")) {
				return new Read(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[13]), f[3].equals("-"), 0);
			}
		} catch (RuntimeException e) {
			// a header or a read that did not align
		}
		return null;
	}

	/** Opens a text file, gzipped or not. */
	static BufferedReader open(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		in.mark(2);
		boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
		in.reset();
		return new BufferedReader(new InputStreamReader(gzip ? new GZIPInputStream(in) : in));
	}

	/** The reads of a Maq .map file whose sequences take readSize bytes. */
	static List<Read> readMaq(File file, int readSize) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))));
		List<Read> reads = new ArrayList<Read>();
		try {
			readInt(in); // format
			String[] names = new String[readInt(in)];
			for (int i = 0; i < names.length; i++) {
				byte[] name = new byte[readInt(in)];
				in.readFully(name);
				names[i] = new String(name, 0, name.length - 1);
			}
			long count = Long.reverseBytes(in.readLong());
			byte[] seq = new byte[readSize];
			byte[] name = new byte[36];
			for (long i = 0; i < count; i++) {
				in.readFully(seq);
				int size = in.readUnsignedByte();
				int mapQuality = in.readUnsignedByte();
				in.skipBytes(6);
				int seqid = readInt(in);
				int pos = readInt(in);
				readInt(in); // dist
				in.readFully(name);
				reads.add(new Read(names[seqid], (pos >>> 1) + 1, size, (pos & 1) == 1, mapQuality));
			}
		} finally {
			in.close();
		}
		return reads;
	}

	private static int readInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt());
	}
}
