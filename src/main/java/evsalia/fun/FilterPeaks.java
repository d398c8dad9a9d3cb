/*
 * Filters a ChIP peak file against a control peak file and rewrites the ChIP file in place. main
 * reads flag and value pairs and calls runFilterPeaks. runFilterPeaks first loads every control
 * peak into per-chromosome lists through readToHash, then reads the ChIP file line by line. A
 * parsed ChIP line is dropped if its rounded height is below the coverage threshold, or, when the
 * ratio is positive, if check finds an overlapping control peak that is high enough; lines the
 * pattern does not match are kept. All output is buffered before the file is overwritten.
 */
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

public class FilterPeaks {
	// a line of a peaks file: chromosome, left, right, summit position, height
	static final Pattern PEAK_LINE = Pattern.compile(".*(chr.*)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s([0-9\\.]+).*");
	
	public static void runFilterPeaks (File chipFile, File controlFile, Float ratioForFiltering, Integer minimalCoverage) throws IOException {
		// The four tables hold parallel lists: index i of a chromosome's lists describes one
		// control peak, and readToHash keeps them aligned by adding to all four together.
		Hashtable<String,ArrayList<Integer>> contrlL = new Hashtable<String,ArrayList<Integer>>();
		Hashtable<String,ArrayList<Integer>> contrlR = new Hashtable<String,ArrayList<Integer>>();
		Hashtable<String,ArrayList<Integer>> contrlM = new Hashtable<String,ArrayList<Integer>>();
		Hashtable<String,ArrayList<Float>>   contrlS = new Hashtable<String,ArrayList<Float > >();
		
		readToHash(controlFile, contrlL, contrlR, contrlM, contrlS);
		System.out.println("files are read");
		
		String s;
		Matcher matcher;
		String chrom;
		Float score;
		Integer left, right, maxPos;
		boolean exclude;
		try {
			BufferedReader br = new BufferedReader(new FileReader(chipFile) );
			StringBuffer sb = new StringBuffer();
			while((s = br.readLine())!=null) {
				// Both readers strip ".fa" so that chromosome keys from the two files compare
				// equal.
				s=s.replace(".fa", "");
				matcher = PEAK_LINE.matcher(s);
				if (matcher.find()) {
					chrom = matcher.group(1);
					left     = Integer.parseInt(matcher.group(2));
					right    = Integer.parseInt(matcher.group(3));
					maxPos   = Integer.parseInt(matcher.group(4));
					score    = Float.parseFloat(matcher.group(5));
					
					exclude = false;
					
					// Rounding means a height of 4.5 becomes 5, so it passes a threshold of 5.
					if (Math.round(score)<minimalCoverage) {
						exclude = true;
					}
					else if (ratioForFiltering > 0) {
					  // A chromosome with no control peaks gives null lists, and check then
					  // returns false, so the peak is kept.
					  exclude = check(ratioForFiltering, 
									left, right, maxPos, score, 
									contrlL.get(chrom), 
					       	        contrlR.get(chrom), 
					   	            contrlM.get(chrom), 
					   	            contrlS.get(chrom));
					}
					if (!exclude) {
						sb.append(s + "\n");						
					}
				}
				else {
					// Lines that do not parse, such as headers, are copied unchanged.
					sb.append(s + "\n");
				}
			}
			br.close();
			System.out.println("Done");
			// the filtered result replaces the ChIP file
			BufferedWriter bw = new BufferedWriter( new FileWriter(chipFile));
			bw.write(sb.toString());
			bw.close();
			System.out.println("written to a file");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	// true if an overlapping control peak is strong enough relative to the ChIP peak score
	private static boolean check(Float ratioForFiltering, Integer x, Integer y, Integer maxPos, Float score, 
						         ArrayList<Integer> arrL, ArrayList<Integer> arrR, ArrayList<Integer> arrM, ArrayList<Float> arrS) {
		if (arrL == null) return false;
		for (int i=0; i<arrL.size(); i++) {
			// Only control peaks whose left edge lies within 100000 of the ChIP left edge are
			// tested, but the loop still scans every entry for the chromosome.
			if (Math.abs(x-arrL.get(i))<100000) {
				int dist = dist (x, y, arrL.get(i), arrR.get(i));
				// The first test needs an overlap and a small enough ratio to the control summit;
				// for example, score 10 against control 40 with ratio 0.5 gives 0.25, which
				// passes.
				if (dist == 0 && (score/arrS.get(i))<=ratioForFiltering) {
					float z = arrS.get(i);
					float c = score;
					float eps, b, p;
					// eps is the gap between the two summits, b is the ChIP flank from its summit
					// toward the control summit, and p is the control flank from its summit toward
					// the ChIP summit.
					if (arrM.get(i)>maxPos) {
						eps =  arrM.get(i)-maxPos;
						b   = y - maxPos;
						p   = arrM.get(i) - arrL.get(i);
					}
					else {
						eps =  maxPos - arrM.get(i);
						b   = maxPos - x;
						p   = arrR.get(i) - arrM.get(i);
					}
					// estimated control height at the crossing of both peak profiles
					float h = (-eps + b + p)*z*c/(z*b+p*c);
					// Taking min(h, z) keeps the estimate no higher than the control summit; in
					// the example, 10/16=0.625.
					if ( (score/Math.min(h, z))<=ratioForFiltering) return true;
				}							
			}
		}
		return false;
	}


	/**
	 * Returns the gap between the intervals [x,y] and [a,b], or 0 if they overlap or touch; for
	 * example, [10,20] and [25,30] give 5.
	 */
	private static int dist(Integer x, Integer y, Integer a, Integer b) {
		if (y<a) return a-y;
		if (b<x) return x-b;
		return 0;
	}
	
	private static void readToHash (File file,Hashtable<String,ArrayList<Integer>> arrL, Hashtable<String,ArrayList<Integer>> arrR, Hashtable<String,ArrayList<Integer>> arrMaxPos, Hashtable<String,ArrayList<Float>> scor ) throws IOException {
		// The control pattern requires a decimal point in the height, so control lines with
		// integer heights are skipped.
		Pattern pattern = Pattern.compile(".*?(c?h?r?[0-9XYMTZW]+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s([0-9]+\\.[0-9]*).*");			
		Matcher matcher; 
		String s;
		String chrom;
		Integer left, right, maxPos;
		Float score;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			while ((s =br.readLine())!=null) { 
				s=s.replace(".fa", "");
				matcher = pattern.matcher(s);
				if (matcher.find()) {
					chrom = matcher.group(1);
					left     = Integer.parseInt(matcher.group(2));
					right    = Integer.parseInt(matcher.group(3));
					maxPos   = Integer.parseInt(matcher.group(4));
					score    = Float.parseFloat(matcher.group(5));
					
					// The first peak seen on a chromosome creates all four lists at once.
					if (!arrL.containsKey(chrom)) {
						arrL.put(chrom, new ArrayList<Integer>() );
						arrR.put(chrom, new ArrayList<Integer>() );
						arrMaxPos.put(chrom, new ArrayList<Integer>());
						scor.put(chrom, new ArrayList<Float>()   );				
					}
					arrL.get(chrom).add(left);
					arrR.get(chrom).add(right);
					arrMaxPos.get(chrom).add(maxPos);
					scor.get(chrom).add(score);
					
				}
			}
			br.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws IOException {
		String usage	= "java -Xmx1565m FilterPeaks -f <FindPeaks output file for ChIP> -c <FindPeaks output file for Control> -t <threshold on depth of DNA fragment coverage of peak>" +
			               " -v <ratio for filtering peaks using the control dataset>";
		if (args.length < 4) {
			System.err.println("Too few arguments\n");
			System.err.println(usage);
			System.exit(1);
		}

		int currentIndex = 0;
		
		File chipFile    = null;
		File controlFile = null;
		// A ratio of 0 turns off the control comparison.
		Float ratioForFiltering = 0f;
		Integer minimalCoverage  = 0;
		
		// Each recognised flag consumes its value through ++currentIndex, and unrecognised tokens
		// are skipped one at a time.
		while (currentIndex < args.length) {
			if (args[currentIndex].compareTo("-f") == 0) {
				chipFile = new File(args[++currentIndex]);
			}
			else if(args[currentIndex].compareTo("-c") == 0) {
				controlFile = new File(args[++currentIndex]);
			}
			else if(args[currentIndex].compareTo("-t") == 0) {
				minimalCoverage = Integer.parseInt(args[++currentIndex]); 
			}
			else if(args[currentIndex].compareTo("-v") == 0) {
				ratioForFiltering = Float.parseFloat(args[++currentIndex]);
			}
			currentIndex++;
		}
		
		runFilterPeaks (chipFile, controlFile, ratioForFiltering, minimalCoverage);
	}

}
