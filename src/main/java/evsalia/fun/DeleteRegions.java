package evsalia.fun;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteRegions {

	// deletes from the peaks file every peak that overlaps or touches a region of the blacklist
	public static void runDeleteRegions (File blacklist, File peaksFile) {
		Hashtable<String,ArrayList<Integer>> regionStart = new Hashtable<String,ArrayList<Integer>>();
		Hashtable<String,ArrayList<Integer>> regionEnd   = new Hashtable<String,ArrayList<Integer>>();
		readRegions(blacklist, regionStart, regionEnd);

		String s;
		Matcher matcher;
		String chrom;
		Integer left, right;
		try {
			BufferedReader br = new BufferedReader(new FileReader(peaksFile));
			StringBuffer sb = new StringBuffer();
			while ((s = br.readLine()) != null) {
				matcher = FilterPeaks.PEAK_LINE.matcher(s);
				// lines that are no peak, and peaks away from every region, are kept unchanged
				if (matcher.find()) {
					chrom = matcher.group(1).replace(".fa", "");
					left  = Integer.parseInt(matcher.group(2));
					right = Integer.parseInt(matcher.group(3));
					if (inRegion(left, right, regionStart.get(chrom), regionEnd.get(chrom))) {
						continue;
					}
				}
				sb.append(s + "\n");
			}
			br.close();
			// the result replaces the peaks file
			BufferedWriter bw = new BufferedWriter(new FileWriter(peaksFile));
			bw.write(sb.toString());
			bw.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// true if [x, y] overlaps a region or shares an end point with it
	private static boolean inRegion(Integer x, Integer y, ArrayList<Integer> starts, ArrayList<Integer> ends) {
		if (starts == null) return false;
		for (int i = 0; i < starts.size(); i++) {
			if (x <= ends.get(i) && starts.get(i) <= y) return true;
		}
		return false;
	}

	// regions: chromosome, start, end a line; ".fa" is dropped from the chromosome name
	private static void readRegions(File file, Hashtable<String,ArrayList<Integer>> starts, Hashtable<String,ArrayList<Integer>> ends) {
		Pattern pattern = Pattern.compile("^\\s*(\\S+)\\s+(\\d+)\\s+(\\d+).*");
		Matcher matcher;
		String s;
		String chrom;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			while ((s = br.readLine()) != null) {
				matcher = pattern.matcher(s);
				if (matcher.find()) {
					chrom = matcher.group(1).replace(".fa", "");
					if (!starts.containsKey(chrom)) {
						starts.put(chrom, new ArrayList<Integer>());
						ends.put(chrom, new ArrayList<Integer>());
					}
					starts.get(chrom).add(Integer.parseInt(matcher.group(2)));
					ends.get(chrom).add(Integer.parseInt(matcher.group(3)));
				}
			}
			br.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
