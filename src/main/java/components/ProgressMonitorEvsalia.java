/*
 * Runs a peak-finding pipeline over a ChIP read file and a control read file in a Swing panel,
 * using a Start button, a read-only log and a ProgressMonitor. Clicking Start opens the monitor
 * and starts the FPrunTask worker. Each change to the worker's progress property reaches
 * propertyChange, which updates the monitor and logs the outcome once the run is cancelled or
 * done. The worker builds "§"-joined command strings from the settings the constructor stored,
 * splits them into argument arrays and runs grep and sibling jars (SeparateReads, SortFiles,
 * FindPeaks, evsalia) as child processes, reading their output line by line. Between those steps
 * it calls DeleteRegions, Summary and FilterPeaks directly. The worker also reassigns panel fields
 * during the run: the input files become filtered copies, read counts accumulate and the motif
 * lists are replaced.
 */
package components;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import evsalia.fun.DeleteRegions;
import evsalia.fun.FilterPeaks;
import evsalia.fun.Summary;

/**
 * The panel listens both to its own Start button and to the worker's property changes. Its fields
 * hold the run settings, set once in the constructor and read by the inner FPrunTask on its
 * background thread.
 */
public class ProgressMonitorEvsalia extends JPanel implements ActionListener, PropertyChangeListener {
    /**
     * Aligner choices are compared against labels from the "evsalia" bundle, so the aligner string
     * must equal one label exactly.
     */
    static ResourceBundle res = ResourceBundle.getBundle("evsalia");
    /**
     * A new monitor is created on every Start click. The worker's done() closes it, propertyChange
     * reads its cancel flag, and the worker sets its note when an error line appears.
     */
    private ProgressMonitor progressMonitor;
    private JButton startButton;
    private JTextArea taskOutput;
    /**
     * This holds the worker of the current run and is replaced on each Start click. propertyChange
     * uses it to check isDone and to cancel.
     */
    private FPrunTask fPrunTask;
    /**
     * The label text that picks the input format. doInBackground compares it with bundle labels to
     * choose between the ELAND/BED route, the MAQ routes, mapview and GFF.
     */
    private String aligner;
    /**
     * At first this is the user's ChIP read file. For the two ELAND choices doInBackground points
     * it at the grep-filtered copy inside outputDir before any later step reads it.
     */
    private File chipFile;
    /**
     * Follows the same rule as chipFile, for the control reads.
     */
    private File controlFile;
    /**
     * Passed to evsalia.jar as its -g argument.
     */
    private File genomeDir;
    /**
     * Receives the ChIP and Control subdirectories, the filtered ELAND copies, the FindPeaks
     * output, the summary file and the EVSALIA results.
     */
    private File outputDir;
    /**
     * This and the next two values are appended as trailing positional FindPeaks arguments, and
     * only when positive. maxLength and minLength are added only when meanLength is positive too.
     */
    private Integer minLength;
    private Integer maxLength;
    private Integer meanLength;
    /**
     * Sum of the "Reads used:" counts from the ChIP FindPeaks output; readNumberControl sums the
     * same for the control run. Both start at 0, are only ever added to, and their ratio is passed
     * to Summary.
     */
    private int readNumberChip=0;
    private int readNumberControl=0;
    /**
     * Used only by the two MAQ choices, where it becomes the -qualityfilter value.
     */
    private Integer maqQT;
    /**
     * When non-null, DeleteRegions is run with this file on both peak files right after FindPeaks.
     */
    private File genomeBlackList;
    /**
     * Used twice: the constructor scales the control coverage threshold by it, and a positive
     * value makes the worker run FilterPeaks. The worker replaces null with 0.
     */
    private Float ratioForFiltering;
    /**
     * These file names under outputDir are read after FindPeaks runs with -name chip and -name
     * control. They go to DeleteRegions, Summary and FilterPeaks, and the ChIP one also goes to
     * evsalia.jar as -f.
     */
    private String chipOutFilename="chip_triangle_standard.peaks";
    private String controlOutFilename="control_triangle_standard.peaks";
    /**
     * Summary.createSummary writes this file, and evsalia.jar receives its full path as -l.
     */
    private String summaryFilename="FindPeaksSummary.txt";
    /**
     * Passed to evsalia.jar as -name and later opened in the "Peaks Selected" frame.
     */
    private String evsaliaOutputFilename="evsaliaPeakSelection.txt";
    /**
     * The -minimum value for the ChIP FindPeaks run and the coverage passed to FilterPeaks. The
     * constructor keeps it at 1 or more.
     */
    private Integer minimalCoverage;
    /**
     * The -minimum value for the control FindPeaks run. It is derived in the constructor from
     * minimalCoverage and ratioForFiltering.
     */
    private Integer minimalCoverageControl;
    /**
     * When fdr is not below 1, this becomes evsalia.jar's -n value. A non-null value by itself is
     * also enough to start EVSALIA.
     */
    private Float fpNumber;
    /**
     * A value below 1 makes EVSALIA run with -fdr, and that option then replaces -n.
     */
    private Float fdr;
    /**
     * This stays null until EvsaliaRun parses MEME output.
     */
    private ArrayList<ArrayList<String>> motifs=null;
    /**
     * Passed to evsalia.jar as -b only when positive, so the default 0 leaves the option out.
     */
    private int maxNumberOfBestPeaks=0;
    /**
     * Set again at the start of every run from the class path. It is the directory prefix put
     * before each sibling jar name.
     */
    private String pathToMainDirectory;
    /**
     * Text placed after -Xmx for every child JVM; for example "2g" gives the argument -Xmx2g.
     */
    private String memory;

    /**
     * Only stores settings, derives the two coverage thresholds and builds the layout. No pipeline
     * work starts until the button is clicked.
     */
    public ProgressMonitorEvsalia(String aligner, File chipFile, File controlFile, File genomeDir,
                                File outputDir, File genomeBlackList, Integer minLength,
                                Integer maxLength, Integer meanLength, Integer maqQT,
                                Float ratioForFiltering, Integer minimalCoverage, Float fpNumber, Float fdr, Integer maxNumberOfBestPeaks, String memory) {
        super(new BorderLayout());
        this.aligner = aligner;
        this.chipFile = chipFile;
        this.controlFile = controlFile;
        this.genomeDir = genomeDir;
        this.outputDir = outputDir;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.meanLength = meanLength;
        this.maqQT = maqQT;
        this.genomeBlackList = genomeBlackList;
        this.ratioForFiltering = ratioForFiltering;
        // A threshold of 0 or below becomes 1; for example 0 gives 1 and 5 stays 5.
        this.minimalCoverage = Math.max(minimalCoverage, 1);
        // This default of 1 applies whenever the branch below is skipped.
        minimalCoverageControl = 1;
        if ((ratioForFiltering != null) && (ratioForFiltering>0)) {
            // The control threshold is the ChIP threshold scaled down by the filtering ratio and
            // floored at 1. For example, minimalCoverage 10 and ratio 3.0 give (int) 3.33 = 3, and
            // ratio 20 gives (int) 0.5 = 0, which is raised to 1. With no ratio, or one of 0 or
            // less, the control threshold stays 1.
            minimalCoverageControl = Math.max(1, (int) (this.minimalCoverage / ratioForFiltering));
        }
        this.fpNumber = fpNumber;
        this.fdr = fdr;
        this.maxNumberOfBestPeaks = maxNumberOfBestPeaks;
        this.memory = memory;

        // actionPerformed does not look at the action command, so any action event this panel
        // receives starts a run.
        startButton = new JButton("Start");
            startButton.setActionCommand("start");
            startButton.addActionListener(this);

        // Five rows by fifty columns. The worker appends step messages, child-process error lines
        // and exception messages; users cannot edit it.
        taskOutput = new JTextArea(5, 50);
            taskOutput.setMargin(new Insets(5,5,5,5));
            taskOutput.setEditable(false);

        // The button sits above the scrolled log, and the empty border pads the panel by 20 pixels
        // on each side.
        add(startButton,BorderLayout.PAGE_START);
        add(new JScrollPane(taskOutput), BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
    }


    /**
     * The monitor is created before the worker starts, because both the worker and propertyChange
     * use it. Its 0–100 range matches the range SwingWorker allows for progress.
     */
    public void actionPerformed(ActionEvent evt) {
        progressMonitor = new ProgressMonitor(ProgressMonitorEvsalia.this, "Running the EVSALIA pipeline", "", 0, 100);
        progressMonitor.setProgress(0);

        fPrunTask = new FPrunTask();
        fPrunTask.addPropertyChangeListener(this);
        // execute returns at once; doInBackground then runs on a worker thread while the event
        // thread keeps handling the UI.
        fPrunTask.execute();

        // Disabling the button blocks a second overlapping run until done() enables it again.
        startButton.setEnabled(false);
    }

    /**
     * Invoked when task's progress property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker also fires "state" events; only progress events are handled here.
        if ("progress" == evt.getPropertyName() ) {
            // Progress events carry an Integer from 0 to 100, which is shown both as the bar value
            // and as the "Completed N%." note.
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%%.\n", progress);
            progressMonitor.setNote(message);

            // This check runs only when a progress event arrives, so a Cancel press on the monitor
            // is noticed at the worker's next progress change.
            if (progressMonitor.isCanceled() || fPrunTask.isDone()) {
                Toolkit.getDefaultToolkit().beep();

                if (progressMonitor.isCanceled()) {
                    // cancel(true) marks the worker cancelled and interrupts its thread before the
                    // cancellation is logged.
                    fPrunTask.cancel(true);
                    taskOutput.append(new Date().toString() + "\n\tEVSALIA run was canceled.\n");
                } else {
                    taskOutput.append(new Date().toString() + "\n\tEVSALIA run completed.\n");

                }
                // After the first finished or cancelled run the button is hidden. done() only
                // enables it again and does not make it visible.
                startButton.setVisible(false);
            }
        }
    }
    /**
     * Task that runs FindPeaks and then EVSALIA in the background
     */
    class FPrunTask extends SwingWorker<Void, Void> {
        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
            // Progress rises in fixed steps: 3 and 5 for ELAND filtering, 9 and 13 for separating,
            // 16 and 19 for sorting, 22 and 25 for FindPeaks, 27 and 30 for the blacklist, 32 for
            // the summary and 36 for filtering. EVSALIA then bumps it, and 100 ends the run.
            int progress = 1;
            // SwingWorker fires only when the value changes, so starting at 1 rather than 0
            // produces a progress event straight away.
            setProgress(1);
            // Both commands stay null until one of the aligner branches below fills them in. The
            // GFF choice returns before they are used.
            String fpRunCommandChip = null;
            String fpRunCommandControl = null;

            String message=new Date().toString() + "\n\tStaring EVSALIA pipline\n";
            // When the GUI is started with java -jar, the class path is the jar's own path, which
            // is why removing the jar name below gives its directory.
            pathToMainDirectory=System.getProperty("java.class.path");
            // Removing the jar name leaves the directory prefix used for the sibling jars. For
            // example, "/opt/evsalia/evsaliaGUI.jar" becomes "/opt/evsalia/", so "FindPeaks.jar" is
            // appended to a path ending in a separator.
            pathToMainDirectory=pathToMainDirectory.replace("evsaliaGUI.jar","");
            taskOutput.append(message);
            System.out.print(message);

            // ELAND, extended ELAND and BED input is split by chromosome and sorted before
            // FindPeaks runs. The MAQ and mapview choices pass the input files to FindPeaks as
            // they are.
            if ( (aligner.equals(res.getString("AL_ELAND"))) ||
                    (aligner.equals(res.getString("AL_ELAND_EXT"))) ||
                    (aligner.equals(res.getString("AL_BED"))) )
            {
                try {
                    // The lowercase format name passed to SeparateReads, SortFiles and FindPeaks.
                    // It also forms the "part.<type>.gz" file suffix searched for later.
                    String alignerType=null;
                    if (aligner.equals(res.getString("AL_ELAND"))) {
                        alignerType = "eland";
                    }
                    if (aligner.equals(res.getString("AL_ELAND_EXT"))) {
                        alignerType = "elandext";
                    }
                    if (aligner.equals(res.getString("AL_BED"))) {
                        alignerType = "bed";
                    }

                    // Per-chromosome files go into ChIP and Control subdirectories of outputDir.
                    // mkdir does not create missing parents, so outputDir must already exist, and
                    // a failed mkdir ends the run through the IOException handler below.
                    File dirForChipData = new File(outputDir, "ChIP");
                    File dirForControlData = new File(outputDir, "Control");
                    if (!dirForChipData.exists()) {
                        boolean success = dirForChipData.mkdir();
                        if (!success) {
                            throw new IOException();
                        }
                    }
                    if (!dirForControlData.exists()) {
                        boolean success = dirForControlData.mkdir();
                        if (!success) {
                            throw new IOException();
                        }
                    }
                    // Only the two ELAND formats are filtered for unique reads; BED input goes
                    // straight to separation.
                    if ( (aligner.equals(res.getString("AL_ELAND"))) ||
                            (aligner.equals(res.getString("AL_ELAND_EXT"))) ) {

                        message=new Date().toString() + "\n\tgrep olny unique reads from "+chipFile.getName()+"\n";
                        taskOutput.append(message);
                        System.out.print(message);

                        // The filtered copy keeps the input's file name but is placed in
                        // outputDir.
                        File newFilewithChip = new File(outputDir, chipFile.getName());
                        // Splitting on "§" gives the argv ["grep", "U[0-2]", path], which keeps
                        // lines containing U0, U1 or U2. No shell is involved, so the pattern
                        // reaches grep unquoted.
                        String command = "grep§U[0-2]§" + chipFile.getCanonicalPath();
                        if (aligner.equals(res.getString("AL_ELAND_EXT"))) {
                            // For extended ELAND the pattern is a basic-regex alternation over the
                            // counts 1:0:0, 0:1:0 and 0:0:1. The Java "\\" escapes become single
                            // backslashes for grep.
                            command = "grep§\\s1:0:0\\|0:1:0\\|0:0:1\\s§" + chipFile.getCanonicalPath();
                        }
                        // The original path is already inside command, so the field can be
                        // switched to the copy here. Every later step then reads the filtered
                        // file.
                        chipFile = newFilewithChip;
                        ProcessBuilder pb = new ProcessBuilder(command.split("§"));
                        Process process = pb.start();
                        // grep's standard output is copied line by line into the new file, with a
                        // "\n" added after each line.
                        BufferedReader results = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        BufferedWriter out = new BufferedWriter(new FileWriter(chipFile));
                        String s;
                        while ((s = results.readLine()) != null) {
                            out.write(s + "\n");
                        }
                        // Closing the writer flushes the copy to disk before SeparateReads reads
                        // it.
                        out.close();
                        progress = 3;
                        setProgress(progress);

                        message=new Date().toString() + "\n\tgrep olny unique reads from "+controlFile.getName()+"\n";
                        taskOutput.append(message);
                        System.out.print(message);

                        // Repeats the ChIP filtering for the control file and writes the result
                        // under outputDir as well.
                        File newFilewithControl = new File(outputDir, controlFile.getName());
                        command = "grep§U[0-2]§" + controlFile.getCanonicalPath();
                        if (aligner.equals(res.getString("AL_ELAND_EXT"))) {
                            command = "grep§\\s1:0:0\\|0:1:0\\|0:0:1\\s§" + controlFile.getCanonicalPath();
                        }
                        controlFile = newFilewithControl;
                        process = new ProcessBuilder(command.split("§")).start();
                        out = new BufferedWriter(new FileWriter(controlFile));
                        results = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        while ((s = results.readLine()) != null) {
                            out.write(s + "\n");
                        }
                        out.close();
                        progress = 5;
                        setProgress(progress);
                    }

                    message=new Date().toString()+"\n\tSeparate reads at different chromosomes: "+dirForChipData.getName()+"\n";
                    taskOutput.append(message);
                    System.out.print(message);
                    // args is reused for the control run; args[0] keeps the same aligner type and
                    // only the file and directory change.
                    String[] args = new String[3];
                    args[0] = alignerType;
                    args[1] = chipFile.getCanonicalPath();
                    args[2] = dirForChipData.getCanonicalPath();
                    // For example, this gives java -Xmx2g -jar /opt/evsalia/SeparateReads.jar
                    // eland <chip file> <ChIP dir>.
                    String command = "java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"SeparateReads.jar§" + args[0] + "§" + args[1] + "§" + args[2];
                    Process process = new ProcessBuilder(command.split("§")).start();
                    BufferedReader results = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    System.out.println("Run:  "+command.replace("§"," "));
                    String s;

                    // Any output line containing "Error" is logged and cancels the worker. Reading
                    // continues until the child closes its output.
                    while ((s = results.readLine()) != null) {
                        System.out.println(s);
                        if (s.contains("Error")){
                            taskOutput.append(s);
                            progressMonitor.setNote("Error");
                            cancel(true);
                        }
                    }
                    // Progress reaches 9 after the ChIP reads are separated.
                    progress = 9;
                    setProgress(progress);

                    message=new Date().toString()+"\n\tSeparate reads at different chromosomes: "+dirForControlData.getName()+"\n";
                    taskOutput.append(message);
                    System.out.print(message);
                    // Only the file and directory arguments change for the control reads.
                    args[1]=controlFile.getCanonicalPath();
                    args[2]=dirForControlData.getCanonicalPath();
                    command="java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"SeparateReads.jar§"+args[0]+"§"+args[1]+"§"+args[2];
                    process=new ProcessBuilder(command.split("§")).start();
                    System.out.println(command.replace("§"," "));
                    results=new BufferedReader(new InputStreamReader(process.getInputStream()));

                    while ((s = results.readLine()) != null) {
                        System.out.println(s);
                        if (s.contains("Error")){
                            taskOutput.append(s);
                            progressMonitor.setNote("Error");
                            cancel(true);
                        }
                    }
                    progress = 13;
                    setProgress(progress);

                    message=new Date().toString()+"\n\tSort reads: "+dirForChipData.getName()+"\n";
                    taskOutput.append(message);
                    System.out.print(message);
                    // Only files whose canonical path contains "part.<type>.gz", such as
                    // "part.eland.gz", are kept. The same lists later become FindPeaks' -input
                    // files.
                    File[] fileList = dirForChipData.listFiles();
                    ArrayList<String> chipFnames = new ArrayList<String>();
                    // toMatch is reused unchanged for the control directory.
                    String toMatch = "part."+alignerType+".gz";
                    for (File f : fileList) {
                        String fn = f.getCanonicalPath();
                        if (fn.contains(toMatch)) {
                            chipFnames.add(fn);
                        }
                    }
                    // Each insert at index 0 pushes earlier items right, so the final order is
                    // java, -Xmx…, -jar, SortFiles.jar, type, directory, then the files. Because
                    // the list is passed directly, no "§" splitting is needed.
                    ArrayList<String> comLine = new ArrayList<String>(chipFnames);
                    comLine.add(0,dirForChipData.getCanonicalPath());
                    comLine.add(0,alignerType);
                    comLine.add(0,pathToMainDirectory+"SortFiles.jar");
                    comLine.add(0,"-jar");
                    comLine.add(0,"-Xmx"+memory);
                    comLine.add(0,"java");
                    ProcessBuilder pb = new ProcessBuilder(comLine);
                    process = pb.start();
                    results = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    while ((s = results.readLine()) != null) {
                        System.out.println(s);
                        if (s.contains("Error")){
                            taskOutput.append(s);
                            progressMonitor.setNote("Error");
                            cancel(true);
                        }
                    }
                    progress = 16;
                    setProgress(progress);

                    message=new Date().toString()+"\n\tSort reads: "+dirForControlData.getName()+"\n";
                    taskOutput.append(message);
                    System.out.print(message);
                    // The control directory is listed and filtered with the same suffix as the
                    // ChIP directory.
                    fileList = dirForControlData.listFiles();
                    ArrayList<String> controlFnames = new ArrayList<String>();
                    for (File f : fileList) {
                        String fn = f.getCanonicalPath();
                        if (fn.contains(toMatch)) {
                            controlFnames.add(fn);
                        }
                    }
                    comLine=new ArrayList<String>(controlFnames);
                    comLine.add(0,dirForControlData.getCanonicalPath());
                    comLine.add(0,alignerType);
                    comLine.add(0,pathToMainDirectory+"SortFiles.jar");
                    comLine.add(0,"-jar");
                    comLine.add(0,"-Xmx"+memory);
                    comLine.add(0,"java");
                    // Prints the full control SortFiles argument list to the console.
                    System.out.println(comLine);

                    pb = new ProcessBuilder(comLine);
                    process = pb.start();
                    results = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    while ((s = results.readLine()) != null) {
                        System.out.println(s);
                        if (s.contains("Error")){
                            taskOutput.append(s);
                            progressMonitor.setNote("Error");
                            cancel(true);
                        }
                    }
                    // Progress reaches 19 once both directories are sorted.
                    progress = 19;
                    setProgress(progress);

                    // -input is followed by every ChIP file, each ending in "§", so "-name" comes
                    // right after the last one. Every FindPeaks run gets the fixed options
                    // -eff_frac 0.7, -duplicatefilter and -dist_type 1.
                    fpRunCommandChip = "java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§"+alignerType+"§-eff_frac§0.7§-duplicatefilter§-input§";
                    for (String fn : chipFnames) {
                        fpRunCommandChip += fn + "§";
                    }
                    fpRunCommandChip += "-name§chip§-output§"+outputDir.getCanonicalPath()+"§-minimum§"+minimalCoverage+"§-dist_type§1";
                    // Built the same way from the control files, with name "control".
                    fpRunCommandControl="java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§"+alignerType+"§-eff_frac§0.7§-duplicatefilter§-input§";
                    for (String fn : controlFnames) {
                        fpRunCommandControl += fn + "§";
                    }
                    // The control run uses the lower minimalCoverageControl threshold; for example
                    // 10 and ratio 3.0 give -minimum 3.
                    fpRunCommandControl += "-name§control§-output§"+outputDir.getCanonicalPath()+"§-minimum§"+minimalCoverageControl+"§-dist_type§1";

                }
                catch (IOException e) {
                    // A failure in directory creation, grep, a child start or file writing ends
                    // the run here. doInBackground returns null and done() then closes the
                    // monitor.
                    e.printStackTrace();
                    taskOutput.append(e.getMessage());
                    return null;
                }
            }
            // For the MAQ choices FindPeaks reads the input file directly, with read size 64 and
            // maqQT as the quality filter.
            if (aligner.equals(res.getString("AL_MAQ64"))) {
                try {
                    fpRunCommandChip = "java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§maq§-maq_read_size§64§-qualityfilter§" + maqQT + "§-eff_frac§0.7§-duplicatefilter§-input§" + chipFile.getCanonicalPath() + "§-name§chip§-output§" + outputDir.getCanonicalPath() + "§-minimum§" + minimalCoverage + "§-dist_type§1";
                    fpRunCommandControl = "java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§maq§-maq_read_size§64§-qualityfilter§" + maqQT + "§-eff_frac§0.7§-duplicatefilter§-input§" + controlFile.getCanonicalPath() + "§-name§control§-output§" + outputDir.getCanonicalPath() + "§-minimum§" + minimalCoverageControl + "§-dist_type§1";
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // This handler logs the error without returning, so the method continues to
                    // the FindPeaks step.
                    taskOutput.append(e.getMessage());
                }
            }
            // The same command as the 64 branch, except for read size 128.
            if (aligner.equals(res.getString("AL_MAQ128"))) {
                try {
                    fpRunCommandChip = "java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§maq§-maq_read_size§128§-qualityfilter§" +
                            maqQT + "§-eff_frac§0.7§-duplicatefilter§-input§" + chipFile.getCanonicalPath() + "§-name§chip§-output§" +
                            outputDir.getCanonicalPath() + "§-minimum§" + minimalCoverage + "§-dist_type§1";
                    fpRunCommandControl = "java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§maq§-maq_read_size§128§-qualityfilter§" + maqQT + "§-eff_frac§0.7§-duplicatefilter§-input§" +
                            controlFile.getCanonicalPath() + "§-name§control§-output§" + outputDir.getCanonicalPath() + "§-minimum§" + minimalCoverageControl + "§-dist_type§1";
                }
                catch (IOException e) {
                    e.printStackTrace();
                    taskOutput.append(e.getMessage());
                }
            }
            if (aligner.equals(res.getString("AL_MAPVIEW"))){
                try {
                    // mapview input needs no read-size or quality option; the rest matches the
                    // other FindPeaks commands.
                    fpRunCommandChip="java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§mapview§-eff_frac§0.7§-duplicatefilter§-input§"+ chipFile.getCanonicalPath()+"§-name§chip§-output§"+outputDir.getCanonicalPath()+"§-minimum§"+minimalCoverage+"§-dist_type§1";
                    fpRunCommandControl="java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"FindPeaks.jar§-aligner§mapview§-eff_frac§0.7§-duplicatefilter§-input§"+ controlFile.getCanonicalPath()+"§-name§control§-output§"+outputDir.getCanonicalPath()+"§-minimum§"+minimalCoverageControl+"§-dist_type§1";
                }
                catch (IOException e) {
                    e.printStackTrace();
                    taskOutput.append(e.getMessage());
                }
            }

            // The GFF choice returns here, before any FindPeaks step, so the run ends at progress
            // 1 and done() closes the monitor.
            if (aligner.equals(res.getString("AL_GFF"))){
                return null;
            }
            else {
                // The optional lengths follow the "-dist_type 1" value as bare arguments. For
                // example, mean 200, min 150 and max 250 give "-dist_type 1 200 250 150", with max
                // before min.
                if ((meanLength != null) && (meanLength >0)) {
                    fpRunCommandChip += "§" + meanLength;
                    fpRunCommandControl += "§" + meanLength;
                }
                // max and min are added only together and only when mean was added too, so their
                // position after the mean value holds.
                if ((minLength != null) && (maxLength != null) && (minLength > 0) && (maxLength > 0) && (meanLength != null) && (meanLength > 0)) {
                    fpRunCommandChip += "§" + maxLength + "§" + minLength;
                    fpRunCommandControl += "§" + maxLength + "§" + minLength;
                }

            }

            /**
             * Run FindPeaks for ChIP and Control data
             */
            try {
                // The ChIP run starts first. The control run starts only after its output ends, so
                // the two never overlap.
                message=new Date().toString()+"\n\tRun FindPeaks for ChIP data\n";
                taskOutput.append(message);
                System.out.print(message);
                Process process = new ProcessBuilder(fpRunCommandChip.split("§")).start();
                BufferedReader results = new BufferedReader(new InputStreamReader(process.getInputStream()));
                System.out.println(fpRunCommandChip.replace("§"," "));
                String s;
                // The pattern captures the digits after "Reads used: ". Every matching line is
                // added, so "Reads used: 1200" and then "Reads used: 800" total 2000.
                Pattern pattern=Pattern.compile(".*Reads used:\\s(\\d+).*");
                Matcher matcher;
                while ((s = results.readLine()) != null)
                {
                    System.out.println(s);
                    matcher=pattern.matcher(s);
                    if (matcher.find()){
                        // readNumberChip is a field, so the total is still available at the
                        // Summary step.
                        readNumberChip+=Integer.parseInt(matcher.group(1));
                    }
                    if (s.contains("Error")){
                        taskOutput.append(s);
                        progressMonitor.setNote("Error");
                        cancel(true);
                    }
                }
                progress = 22;
                setProgress(progress);

                message=new Date().toString()+"\n\tRun FindPeaks for control data\n";
                taskOutput.append(message);
                System.out.print(message);
                // Same parsing and error handling for the control run, with counts going into
                // readNumberControl.
                process = new ProcessBuilder(fpRunCommandControl.split("§")).start();
                results = new BufferedReader(new InputStreamReader(process.getInputStream()));
                System.out.println(fpRunCommandControl.replace("§"," "));
                while ((s = results.readLine()) != null)
                {
                    System.out.println(s);
                    matcher=pattern.matcher(s);
                    if (matcher.find()){
                        readNumberControl+=Integer.parseInt(matcher.group(1));
                    }
                    if (s.contains("Error")){
                        taskOutput.append(s);
                        progressMonitor.setNote("Error");
                        cancel(true);
                    }
                }
                progress = 25;
                setProgress(progress);

                /**
                 * If file with genome blacklist is set, delete regions
                 * mentioned in this file from the chip and control peaks files
                 */
                if (genomeBlackList!=null) {
                    // The blacklist is applied to the ChIP peak file under outputDir and then to
                    // the control peak file.
                    message = new Date().toString() + "\n\tDeleting regions from " + chipOutFilename + " using positions from " + genomeBlackList.getName() + "\n";
                    System.out.print(message);
                    taskOutput.append(message);
                    DeleteRegions.runDeleteRegions(genomeBlackList, new File(outputDir, chipOutFilename));
                    progress = 27;
                    setProgress(progress);

                    message = new Date().toString() + "\n\tDeleting regions from " + controlOutFilename + " using positions from " + genomeBlackList.getName() + "\n";
                    System.out.print(message);
                    taskOutput.append(message);
                    DeleteRegions.runDeleteRegions(genomeBlackList, new File(outputDir, controlOutFilename));
                }
                // Progress is set to 30 whether or not a blacklist was given, so without one the
                // bar jumps from 25 to 30.
                progress = 30;
                setProgress(progress);

                /**
                 * Create summary file using the ChIP/control read number ratio
                 */
                message=new Date().toString()+"\n\tCreate file with Summary\n";
                System.out.print(message);
                taskOutput.append(message);
                // The 1.0 factor forces floating-point division; for example 3,000,000 ChIP and
                // 2,000,000 control reads give 1.5, where integer division would give 1. A control
                // count of 0 gives Infinity, or NaN if both counts are 0, rather than an
                // exception.
                Summary.createSummary((1.0*readNumberChip)/readNumberControl,outputDir, chipOutFilename, controlOutFilename, summaryFilename);
                progress = 32;
                setProgress(progress);

                /**
                 * If a filtering ratio is set, filter peaks
                 */
                if (ProgressMonitorEvsalia.this.ratioForFiltering == null) {
                    // Replacing null with 0 lets the unboxed comparison below run and stores the 0
                    // in the field.
                    ProgressMonitorEvsalia.this.ratioForFiltering = 0f;
                }
                if (ProgressMonitorEvsalia.this.ratioForFiltering>0) {
                    message=new Date().toString() + "\n\tFiltering peaks with ratio "+ratioForFiltering+"\n";
                    System.out.print(message);
                    taskOutput.append(message);
                    // FilterPeaks gets both peak files, the positive ratio and the ChIP coverage
                    // threshold.
                    FilterPeaks.runFilterPeaks(new File(outputDir, chipOutFilename), new File(outputDir, controlOutFilename), ProgressMonitorEvsalia.this.ratioForFiltering, ProgressMonitorEvsalia.this.minimalCoverage);
                }
                progress = 36;
                setProgress(progress);

                /**
                 * If a peak number or an FDR below 1 is set, run EVSALIA
                 */
                if ((fpNumber != null) || (fdr<1)) {
                    // EVSALIA runs when a peak number is set or fdr is below 1. Otherwise the run
                    // ends at 100 after filtering.
                    message=new Date().toString() + "\n\tRunning EVSALIA.jar\n";
                    System.out.print(message);
                    taskOutput.append(message);

                    // On success, the motifs collected from EVSALIA's output and the selected-peaks
                    // file are shown in their own frames.
                    if (EvsaliaRun(fpNumber)){
                        // The frames are built only after EvsaliaRun returns true, by which point
                        // motifs holds the lists parsed from its output.
                        new TextFrame("Motifs",motifs);
                        new TextFrame("Peaks Selected",new File(outputDir,evsaliaOutputFilename));
                        progress = 100;
                    }
                    else {
                        // When EVSALIA cannot run or fails to start, progress still goes to 100 so
                        // the monitor finishes.
                        progress=100;
                        setProgress(progress);
                        return null;
                    }
                    // This progress event is what brings the monitor to 100 after a successful
                    // EVSALIA run.
                    progress = 100;
                    setProgress(progress);
                }
                else {
                    // Reached when no peak number is set and fdr is 1 or more.
                    progress = 100;
                    setProgress(progress);
                    return null;
                }
            }catch(IOException e){
                // An IOException from a FindPeaks process is logged here, and doInBackground then
                // returns null.
                e.printStackTrace();
                taskOutput.append(e.getMessage());
            }
            return null;
        }
        /*
         * If MEME can be run, run evsalia.jar with it, else return false
         */
        private boolean EvsaliaRun(Float fpNumber){
            // The probe result, 1 or 2, is passed to evsalia.jar as the -meme value. 0 means neither
            // executable answered.
            int memeCall=checkIfMEMEexists();
            // Any value other than 0 means the probe found a MEME executable, so evsalia.jar can
            // be started.
            if (memeCall!=0){
                try {
                    // -f points at the ChIP peak file in outputDir, and -name names the selection
                    // file evsalia.jar writes.
                    String evsaliaCommand="java§-Xmx"+memory+"§-jar§"+pathToMainDirectory+"evsalia.jar§-meme§" + memeCall + "§-name§"+evsaliaOutputFilename+"§-f§" + outputDir.getCanonicalPath() + File.separator + chipOutFilename;
                    // An fdr below 1 wins over the peak number; for example fdr 0.05 with fpNumber
                    // 500 passes only -fdr 0.05. The caller's condition means fpNumber is non-null
                    // in the else branch, and a Float prints as "500.0".
                    if (fdr<1){
                        evsaliaCommand+="§-fdr§"+fdr;
                    }
                    else{
                        evsaliaCommand += "§-n§" + fpNumber;
                    }
                    if (maxNumberOfBestPeaks>0){
                        evsaliaCommand+="§-b§"+maxNumberOfBestPeaks;
                    }
                    // -o gives the output directory, -l the summary path and -g the genome
                    // directory.
                    evsaliaCommand += "§-o§" + outputDir.getCanonicalPath() + "§-l§" + outputDir.getCanonicalPath() + File.separator + summaryFilename+"§-g§" + genomeDir.getCanonicalPath();
                    // -w names the compressed ChIP wig file in outputDir.
                    evsaliaCommand += "§-w§" + outputDir.getCanonicalPath()+"/chip_triangle_standard.wig.gz";
                    Process process = new ProcessBuilder(evsaliaCommand.split("§")).start();
                    BufferedReader results = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    System.out.println(evsaliaCommand.replace("§"," "));
                    String s;
                    // A "MEME found a new motif" line starts a new list. For a site line such as
                    // "site 3 ACGTTG +", group 1 is "ACGTTG".
                    Pattern patternNewMotif=Pattern.compile(".*MEME found a new motif.*");
                    Pattern patternNewSite=Pattern.compile(".*site\\s\\d+.([ACGT]+)\\s(\\S).*");
                    Matcher matcher;
                    String message=null;
                    // Starting at -1 makes the first new-motif line raise the count to 0, the
                    // index of the list it just added.
                    int motifCount=-1;
                    // Each call replaces motifs with an empty list, which the "Motifs" frame later
                    // shows.
                    motifs=new ArrayList<ArrayList<String>>();
                    while ((s = results.readLine()) != null)
                    {
                        matcher=patternNewMotif.matcher(s);
                        if (matcher.find()){
                            motifs.add(new ArrayList<String>());
                            motifCount++;
                            // setProgress rejects values above 100 with IllegalArgumentException.
                            // Every bump in this loop adds to whatever progress already is, and
                            // EVSALIA starts here at 36, so all bumps together, including 2 per
                            // motif, must stay within the 64 points left.
                            setProgress(getProgress()+2);
                        }
                        matcher=patternNewSite.matcher(s);
                        if (matcher.find()){
                            // Each site goes into the most recently started motif list.
                            motifs.get(motifCount).add(matcher.group(1));
                        }
                        else if (s.contains("Reading file with peaks")){
                            setProgress(getProgress()+1);
                            message=new Date().toString()+"\n\tReading file with peaks\n";
                            System.out.print(message);
                            taskOutput.append(message);
                        }
                        else if (s.contains("Reading wig file")){
                            setProgress(getProgress()+1);
                            message=new Date().toString()+"\n\tReading wig file\n";
                            System.out.print(message);
                            taskOutput.append(message);
                        }
                        else if (s.contains("wig file read")){
                            setProgress(getProgress()+1);
                            message=new Date().toString()+"\n\tSetting genomic sequences\n";
                            System.out.print(message);
                            taskOutput.append(message);
                        }
                        else if (s.contains("Genomic sequences of candidate peaks are set")){
                            setProgress(getProgress()+2);
                        }
                        else if (s.contains("This can take some time. Please wait")){
                            message=new Date().toString()+"\n\tRunning MEME. This can take some time. Please wait\n";
                            System.out.print(message);
                            taskOutput.append(message);
                            setProgress(getProgress()+1);
                        }

                        // This second chain is checked separately from the first. Every line that
                        // matches none of its phrases, including site and motif lines, is echoed
                        // to the console.
                        if (s.contains("Running MEME to find other motifs")){
                            message=new Date().toString()+"\n\tRunning MEME to find other motifs\n";
                            System.out.print(message);
                            taskOutput.append(message);
                            setProgress(getProgress()+3);
                        }
                        else if (s.contains("Running optimization procedure")){
                            setProgress(getProgress()+3);
                            message=new Date().toString()+"\n\tRunning optimization procedure\n";
                            System.out.print(message);
                            taskOutput.append(message);
                        }
                        else if (s.contains("Number of chromosomes read")){
                            setProgress(getProgress()+1);
                        }
                        else {
                            // Only the console sees these lines; the log area does not.
                            System.out.println(s);
                        }
                    }
                }
                catch (IOException e) {
                    // Failure to start evsalia.jar or to read its output is logged and returns
                    // false, so the caller sets progress to 100 and stops.
                    e.printStackTrace();
                    taskOutput.append(e.getMessage());
                    return false;
                }
            }
            else {
                // This branch runs only when no MEME executable answered. The user gets
                // OS-specific guidance and EvsaliaRun returns false.
                String OS=System.getProperty("os.name");
                String message="";
                String note="";
                if (OS.contains("Windows")){
                    message+="Cannot run meme.bin.exe! Check its presence\n";
                    message+="If meme.bin.exe is not in the directory your run EVSALIA from, please add MEME_DIRECTORY to your environment!";
                    note = "ERROR: Cannot run meme.bin.exe";
                }
                else {
                    message += "ERROR: Cannot run meme.bin! Check its presence,mode and path.\n";
                    message += "Try:\n";
                    message += "\t chmod 755 /YOUR PATH TO meme.bin/meme.bin";
                    message += "\t export PATH=$PATH:/YOUR PATH TO meme.bin";
                    note = "ERROR: Cannot run meme.bin";
                }
                taskOutput.append(message + "\n");
                System.out.println(message);
                // The note shows the short error on the monitor while the full guidance goes to
                // the log.
                progressMonitor.setNote(note);
                System.out.println("Run of EVSALIA was canceled");
                return false;
            }
            // Returns true once evsalia.jar's output has ended.
            return true;
        }
        /*
         * Check which MEME executable prints its usage: 1 for meme.bin(.exe), 2 for meme(.exe), 0 for none
         */
        private int checkIfMEMEexists(){
            // The operating system name chooses between the ".exe" names and the plain names.
            String command1,command2;
            String OS=System.getProperty("os.name");
            if (OS.contains("Windows")) {
                command1 = "meme.bin.exe";
                command2 = "meme.exe";
            }
            else {
                command1 = "meme.bin";
                command2 = "meme";
            }
            // Output and error streams are merged, so usage text printed on stderr is also seen.
            // Each probe is started and read on its own, so a meme.bin that cannot start does not
            // skip the meme probe.
            ProcessBuilder pb1 = new ProcessBuilder(command1);
            ProcessBuilder pb2 = new ProcessBuilder(command2);
            pb1.redirectErrorStream(true);
            pb2.redirectErrorStream(true);
            String s;
            try {
                // Each line is scanned until one contains "USAGE", which returns 1 at once;
                // reaching the end of the output without it falls through to the second probe.
                Process process1 = pb1.start();
                BufferedReader results1 = new BufferedReader(new InputStreamReader(process1.getInputStream()));
                while ((s=results1.readLine())!=null){
                    if (s.contains("USAGE")){
                        return 1;
                    }
                }
            }
            catch (IOException e) {
                // no meme.bin: the meme probe follows
            }
            // The second probe follows the same rule and returns 2.
            try {
                Process process2 = pb2.start();
                BufferedReader results2 = new BufferedReader(new InputStreamReader(process2.getInputStream()));
                while ((s=results2.readLine())!=null){
                    if (s.contains("USAGE")){
                        return 2;
                    }
                }
            }
            catch (IOException e) {
                // A failure to start the second executable is logged, and the method then returns
                // 0.
                e.printStackTrace();
                taskOutput.append(e.getMessage());
            }
            // 0 means neither executable printed "USAGE", which sends EvsaliaRun to its guidance
            // branch.
            return 0;
        }
        /*
         * Re-enables the start button and closes the progress monitor. Setting its progress
         * back to 0 would reopen a monitor that reached 100 and closed.
         */
        public void done() {
            // done() runs on the event thread after doInBackground returns, throws or is
            // cancelled, so it also covers the early returns.
            Toolkit.getDefaultToolkit().beep();

            // The button is enabled again here, but propertyChange may already have hidden it.
            startButton.setEnabled(true);
            progressMonitor.close();
        }
    };
    /**
     * Class that just shows how to use ProgressMonitor
     */
    class Task extends SwingWorker<Void, Void> {
        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
            // After a one-second pause, progress grows by a random 0–9 at random intervals of
            // under a second.
            Random random = new Random();
            int progress = 0;
            setProgress(0);
            try {
                Thread.sleep(1000);
                // The loop ends at 100 or as soon as the worker is cancelled.
                while (progress < 100 && !isCancelled()) {
                    //Sleep for up to one second.
                    Thread.sleep(random.nextInt(1000));
                    //Make random progress.
                    progress += random.nextInt(10);
                    // Clamping keeps progress within SwingWorker's 0–100 range; for example 97 + 8
                    // = 105 is set as 100.
                    setProgress(Math.min(progress, 100));
                }
            }
            catch (InterruptedException ignore) {}
            // An interruption, such as cancel(true), ends the loop through the empty catch, and
            // the method returns normally.
            return null;
        }
        /*
         * Executed in event dispatching thread
         */
        public void done() {
            Toolkit.getDefaultToolkit().beep();
            startButton.setEnabled(true);
            // Unlike FPrunTask.done, this sets the shared monitor back to 0 instead of closing it.
            progressMonitor.setProgress(0);
        }
    };
}
