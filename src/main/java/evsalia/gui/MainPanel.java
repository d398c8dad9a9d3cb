/*
 * Builds a Swing form for choosing input files, directories and numeric options for a run, then
 * hands them to ProgressMonitorEvsalia. The constructor lays out a files grid, a parameters grid
 * and a one-button row, and registers this panel as the listener for all of them. Chooser results
 * go straight into the File fields. Typed values are read only when the check button fires: they
 * are parsed into the Integer and Float fields, and checkParameters then decides whether
 * runApplication starts. Those fields are the state shared by the listener, the check and the
 * launch, and a blank optional field keeps its initializer or its earlier value. Choosing a genome
 * directory reveals extra rows and repacks the window.
 */
package evsalia.gui;

import components.ProgressMonitorEvsalia;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Parameter form for a run: collects input files, directories and numeric options, and starts a
 * ProgressMonitorEvsalia below the form once the mandatory ones are set. Every button, the aligner
 * box and each field report to this one listener.
 */
public class MainPanel extends JPanel implements ActionListener {
	/**
	 * Loaded once at class initialization. Every caption and every action-command comparison below
	 * reads from it, so a missing bundle fails when the class loads and a missing key fails when a
	 * MainPanel is built.
	 */
	static ResourceBundle res = ResourceBundle.getBundle("evsalia");
	
	/**
	 * Set through the Set buttons; null means nothing was chosen or the dialog was cancelled.
	 * chipFile, controlFile and outputDir must be non-null for checkParameters to pass.
	 */
	File chipFile =  null;
	File controlFile =  null;
	File outputDir =  null;
	File genomeDir =  null;
	/**
	 * Filled only from a non-empty length field when the check button fires; otherwise it stays
	 * null and is passed on as null.
	 */
	Integer minLength =  null;
	Integer maxLength =  null;
	Integer meanLength =  null;
	Float ratioForFiltering =  null;
	Float minimalCoverage =  null;
	/**
	 * Equal to aligners[0], which a JComboBox selects at start, so the value is correct even if
	 * the box is never touched.
	 */
	String aligner =  res.getString("AL_MAQ64");
	/**
	 * Replaced only by memoryField text that ends in g, G, m or M.
	 */
	String memory = "6G";

	/**
	 * Seeds maqQTTextF and is overwritten from that field on every check.
	 */
	Integer MaqQT = 30;
	File genomeBlackList =  null;
	Float fpNumber=  null;
	/**
	 * fdrTextF is created with an empty value, so this default is used unless the user types one.
	 */
	Float fdr = 1.0f;
	/**
	 * Also the initial value given to bestPeaksTextF.
	 */
	Integer maxNumberOfBestPeaks = 300;
	
	
	/**
	 * The listener tests the selected entry for the substring "Maq" to decide whether the
	 * quality-threshold row shows, so the texts stored under these keys drive that choice.
	 */
	public final String[] aligners = {
			res.getString("AL_MAQ64"),  
			res.getString("AL_MAQ128"),  
			res.getString("AL_MAPVIEW"),
			res.getString("AL_ELAND"), 
			res.getString("AL_ELAND_EXT"),
			res.getString("AL_BED")
	};	
	


	private JTextField chIPfilename = new JTextField();
	private JTextField controlfilename = new JTextField();
	private JTextField genomeDirectory = new JTextField("\t");
	private JTextField outputDirectory = new JTextField();
	private JTextField blistFilename = new JTextField();
	private JTextField memoryField = new JTextField(memory);

	private JComboBox alignerComboBox = new JComboBox(aligners); 
	
	private DecimalField minLengthTextF = new DecimalField("", 5);
	private DecimalField maxLengthTextF = new DecimalField("", 5);
	private DecimalField meanLengthTextF = new DecimalField("", 5);
	
	private DecimalField maqQTTextF = new DecimalField(MaqQT, 5);
	
	private DecimalField ratioFilteringTextF = new DecimalField(2.0, 5);
	private DecimalField minThreshTextF = new DecimalField(3.0, 5);
	
	private DecimalField fpTextF = new DecimalField("", 5);
	
	private DecimalField fdrTextF = new DecimalField("", 5);

	private DecimalField bestPeaksTextF = new DecimalField(maxNumberOfBestPeaks, 5);

	
	
	private JLabel memoryLabel =new  JLabel(res.getString("LB_MEMORY")+" ",JLabel.RIGHT);
	private JLabel chipFileLabel =new  JLabel(res.getString("LB_CHIPFILE")+" ",JLabel.RIGHT);
	private JLabel controlFileLabel =new  JLabel(res.getString("LB_CONTROLFILE")+" ",JLabel.RIGHT);
	private JLabel genomeDirectoryLabel =new  JLabel(res.getString("LB_GENOMEDIR")+" ",JLabel.RIGHT);
	private JLabel outputDirectoryLabel =new  JLabel(res.getString("LB_OUTPUTDIR")+" ",JLabel.RIGHT);
	private JLabel blistFileLabel =new  JLabel(res.getString("LB_BLACKLIST")+" ",JLabel.RIGHT);


	private JLabel alignerLabel =  new JLabel(res.getString("LB_ALIGNMETHOD")+" ",JLabel.RIGHT);
	private JLabel minLengthLabel =  new JLabel(res.getString("LB_MINLEN")+" ",JLabel.RIGHT);
	private JLabel maxLengthLabel =  new JLabel(res.getString("LB_MAXLEN")+" ",JLabel.RIGHT);
	private JLabel meanLengthLabel =  new JLabel(res.getString("LB_MEANLEN")+" ",JLabel.RIGHT);
	private JLabel maqQTLabel =  new JLabel(res.getString("LB_MAQQT")+" ",JLabel.RIGHT);
	private JLabel ratioFilteringLabel = new JLabel(res.getString("LB_RATIO")+" ",JLabel.RIGHT);
	private JLabel setZeroLabel = new JLabel(res.getString("LB_SETZERO")+" ",JLabel.RIGHT);
	private JLabel minThreshLabel = new JLabel(res.getString("LB_THRESHOLD")+" ",JLabel.RIGHT);

	private JLabel fpLabel = new JLabel(res.getString("LB_FALSEPOS")+" ",JLabel.RIGHT);
	
	private JLabel fdrLabel = new JLabel(res.getString("LB_FDR")+" ",JLabel.RIGHT);

	
	private JLabel bpLabel = new JLabel(res.getString("LB_BESTPEAKS")+" ",JLabel.RIGHT);

	
	private JLabel ifknLabel1 = new JLabel(res.getString("LB_IFKNOWN")+" ",JLabel.RIGHT);
	private JLabel ifknLabel2 = new JLabel(res.getString("LB_IFKNOWN")+" ",JLabel.RIGHT);
	private JLabel ifknLabel3 = new JLabel(res.getString("LB_IFKNOWN")+" ",JLabel.RIGHT);
	private JLabel ifknLabel4 = new JLabel(res.getString("LB_IFKNOWN")+" ",JLabel.RIGHT);
	private JLabel setonlyLabel = new JLabel(res.getString("LB_SETONLY")+" ",JLabel.RIGHT);
	
	private JLabel setonlyLabel2 = new JLabel(res.getString("LB_SETONLY")+" ",JLabel.RIGHT);


	private JLabel chooseLabel = new JLabel(res.getString("LB_CHOOSE")+" ",JLabel.RIGHT);


	private JButton chIPFileSetButton = new JButton(res.getString("BT_SET_CHIP_FILE"));
	private JButton controlFileSetButton = new JButton(res.getString("BT_SET_CONTROL_FILE"));
	private JButton genomeDirSetButton = new JButton(res.getString("BT_SET_GENOME_DIR"));
	private JButton outputDirSetButton = new JButton(res.getString("BT_SET_OUTPUT_DIR"));
	private JButton blistFileSetButton = new JButton(res.getString("BT_SET_BLACKLIST_FILE"));

  
   
	/**
	 * A JButton's action command defaults to its caption, and actionPerformed compares it with the
	 * same bundle key to recognise a run request.
	 */
	private JButton runButton = new JButton(res.getString("BT_CHECKPARAM"));


	/**
	 * Holds the monitor once runApplication has added it; null before then.
	 */
	private JPanel panelMonitor; 
	
	/**
	 * Each row is a horizontal BoxLayout panel holding a right-aligned label, and for files a
	 * read-only field showing the chosen name, spanning grid columns 0–1, with its control in
	 * column 2. One GridBagConstraints c is reused for every add. GridBagLayout copies the
	 * constraints on add, so later changes don't move earlier components, but any setting not
	 * reset, such as gridwidth, carries into the next add.
	 */
	public MainPanel() { 
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); 

		JPanel dispParamPanel = new JPanel();
		dispParamPanel.setLayout(new BoxLayout(dispParamPanel, BoxLayout.Y_AXIS)); 
		

		JPanel filesPanel = new JPanel();
		filesPanel.setBorder(BorderFactory.createTitledBorder(res.getString("TXT_FILES")));
		filesPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();  
		
		JPanel varPanel = new JPanel(); 
		 varPanel.setLayout(new GridBagLayout());
		varPanel.setBorder(BorderFactory.createTitledBorder(res.getString("TXT_PARAMETERS")));
 
		chipFileLabel.setLabelFor(chIPfilename);
		controlFileLabel.setLabelFor(controlfilename);
		genomeDirectoryLabel.setLabelFor(genomeDirectory);
		outputDirectoryLabel.setLabelFor(outputDirectory);
		
		// Set here and again below; nothing changes fill or the 5-pixel insets afterwards, so both
		// hold for every component in both grids.
		c.fill = GridBagConstraints.HORIZONTAL;   

		JPanel p = new JPanel();
		chIPFileSetButton.addActionListener(this);	// listen to the "Set" button 
		p.setLayout(new BoxLayout(p,BoxLayout.X_AXIS));
		p.add(chipFileLabel);		// add chip file label 
		chIPfilename.setEditable(false);
		// With editing off and no border the field reads as plain text; only the chooser helpers
		// write to it.
		chIPfilename.setBorder(null);
		p.add(chIPfilename);	// add textfield with file name
 
		c.fill = GridBagConstraints.HORIZONTAL;   
		c.insets = new Insets(5, 5, 5, 5);
		c.gridwidth = 2;  
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 0; 
 		filesPanel.add(p, c);// add panel containing label, textfield
		c.gridwidth = 1;
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 0; 
		filesPanel.add(chIPFileSetButton, c);// add button  
	
		JPanel p2 = new JPanel();
		controlFileSetButton.addActionListener(this);
		p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
		p2.add(controlFileLabel);
		controlfilename.setEditable(false);
		controlfilename.setBorder(null);
		p2.add(controlfilename);
		
		c.weightx = 1.5; 
		c.gridwidth = 2; 
		c.gridx = 0; 
		c.gridy = 1;  
		filesPanel.add(p2, c);
		c.gridwidth = 1;
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 1; 
		filesPanel.add(controlFileSetButton, c);
		

		JPanel p3 = new JPanel();
		genomeDirSetButton.addActionListener(this);
		p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
		p3.add(genomeDirectoryLabel);
		genomeDirectory.setEditable(false);
		genomeDirectory.setBorder(null);
		p3.add(genomeDirectory);
		  
		// This row keeps gridwidth 1 from the previous row, which leaves column 1 free for
		// setonlyLabel2.
		c.weightx = 0.5; 
 		c.gridx = 0; 
		c.gridy = 4; 
		filesPanel.add(p3, c);
		
		c.weightx = 2.5; 
 		c.gridx = 1; 
		c.gridy = 4; 
		// Rows follow gridy, not add order: chip 0, control 1, blacklist 2, output 3, genome 4, so
		// the genome directory shows last although it is added third.
		filesPanel.add(setonlyLabel2, c);

	
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 4; 
		filesPanel.add(genomeDirSetButton, c);  
		
	 
		JPanel p4 = new JPanel();
		outputDirSetButton.addActionListener(this);
		p4.setLayout(new BoxLayout(p4, BoxLayout.X_AXIS));
		p4.add(outputDirectoryLabel);
		outputDirectory.setEditable(false);
		outputDirectory.setBorder(null);
		p4.add(outputDirectory);
		
		// Back to width 2 because the genome row used width 1 to fit its extra label.
		c.gridwidth = 2; 
		
		
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 3; 
		filesPanel.add(p4, c);
		c.gridwidth = 1;
	
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 3; 
		filesPanel.add(outputDirSetButton, c);
		

		JPanel p14 = new JPanel();
		blistFileSetButton.addActionListener(this);
		p14.setLayout(new BoxLayout(p14, BoxLayout.X_AXIS));
		p14.add(blistFileLabel);
		blistFilename.setEditable(false);
		blistFilename.setBorder(null);
		p14.add(blistFilename);
		p14.add(ifknLabel1);

		c.gridwidth = 2; 
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 2; 
		filesPanel.add(p14, c);
		c.gridwidth = 1;
	 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 2; 
		filesPanel.add(blistFileSetButton, c);
		
		// Aligner
		JPanel p5 = new JPanel();
		// The combo box's events are matched by source in actionPerformed, not by command.
		alignerComboBox.addActionListener(this);
		p5.setLayout(new BoxLayout(p5, BoxLayout.X_AXIS));
		p5.add(alignerLabel);
		
		c.gridwidth = 2;  
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 0; 
		varPanel.add(p5, c);
		c.gridwidth = 1; 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 0; 
		varPanel.add(alignerComboBox, c);
		

		// Aligner Quality Threshold (Maq)
		JPanel p16 = new JPanel();
		maqQTLabel.setLabelFor(maqQTTextF);
		// actionPerformed reads this field's value in the check-button branch, not from the
		// field's own event.
		maqQTTextF.addActionListener(this);
		p16.setLayout(new BoxLayout(p16, BoxLayout.X_AXIS));
		p16.add(maqQTLabel);
	
		c.gridwidth = 2;  
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 1; 
		varPanel.add(p16, c);
		c.gridwidth = 1; 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 1; 
		varPanel.add(maqQTTextF, c);
		
		// Minimal Length
		JPanel p6 = new JPanel();
		minLengthLabel.setLabelFor(minLengthTextF);
		minLengthTextF.addActionListener(this);
		p6.setLayout(new BoxLayout(p6, BoxLayout.X_AXIS));
		p6.add(minLengthLabel);
		// ifknLabel2 to ifknLabel4 are separate instances because a Swing component can have only
		// one parent, and adding one label twice would move it.
		p6.add(ifknLabel2);	
		
		c.gridwidth = 2; 
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 2; 
		varPanel.add(p6, c); 
		c.gridwidth = 1;
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 2; 
		varPanel.add(minLengthTextF, c);

		// Maximal Length
		JPanel p7 = new JPanel();  
		maxLengthLabel.setLabelFor(maxLengthTextF);
		maxLengthTextF.addActionListener(this);
		p7.setLayout(new BoxLayout(p7, BoxLayout.X_AXIS));
		p7.add(maxLengthLabel);
		p7.add(ifknLabel3);
		
		c.gridwidth = 2;
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 3; 
		varPanel.add(p7, c);
		c.gridwidth = 1;  
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 3; 
		varPanel.add(maxLengthTextF, c);
		
		// Average Length
		JPanel p8 = new JPanel(); 
		meanLengthLabel.setLabelFor(meanLengthTextF);
		meanLengthTextF.addActionListener(this);
		p8.setLayout(new BoxLayout(p8, BoxLayout.X_AXIS));
		p8.add(meanLengthLabel);
		p8.add(ifknLabel4); 
		
		c.gridwidth = 2;
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 4; 
		varPanel.add(p8, c); 
		c.gridwidth = 1;
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 4; 
		varPanel.add(meanLengthTextF, c);
	
		JPanel p19 = new JPanel();
		minThreshLabel.setLabelFor(minThreshTextF);
		minThreshTextF.addActionListener(this);
		p19.setLayout(new BoxLayout(p19, BoxLayout.X_AXIS));
		p19.add(minThreshLabel);
		
		c.gridwidth = 2;
		c.weightx = 1.5; 
		c.gridx = 0; 
		c.gridy = 5; 
		varPanel.add(p19, c); 
		c.gridwidth = 1;
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 5; 
		varPanel.add(minThreshTextF, c);
 
		JPanel p18 = new JPanel();
		ratioFilteringLabel.setLabelFor(ratioFilteringTextF);
		ratioFilteringTextF.addActionListener(this);
		p18.setLayout(new BoxLayout(p18, BoxLayout.X_AXIS));  
		p18.add(ratioFilteringLabel); 
 
		c.weightx = 0.5; 
		c.gridx = 0; 
		c.gridy = 6; 
		varPanel.add(p18, c);
		
		c.weightx = 1; 
		c.gridx = 1; 
		c.gridy = 6; 
		// Column 1 of row 6 holds setZeroLabel between the label panel and the ratio field.
		varPanel.add(setZeroLabel, c);
		
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 6; 
		varPanel.add(ratioFilteringTextF, c);

		
		
		JPanel p32 = new JPanel();
		p32.setLayout(new BoxLayout(p32, BoxLayout.X_AXIS));
		p32.add(chooseLabel);
		
		c.weightx = 2; 
		c.gridx = 0; 
		c.gridy = 8; 
		varPanel.add(p32, c); 
		// Hidden, like the false-positive, FDR and best-peaks rows, until a genome directory is
		// chosen. Those rows already have fixed gridy values 7–10, so revealing them fills those
		// slots without moving other rows.
		chooseLabel.setVisible(false); 
		
		
		JPanel p20 = new JPanel();
		fpLabel.setLabelFor(fpTextF);
		fpTextF.addActionListener(this);
		p20.setLayout(new BoxLayout(p20, BoxLayout.X_AXIS));
		p20.add(fpLabel);
		
		c.weightx = 0.5; 
		c.gridx = 0; 
		c.gridy = 9; 
		varPanel.add(p20, c); 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 9; 
		varPanel.add(fpTextF, c);
		fpTextF.setVisible(false); 
		fpLabel.setVisible(false); 
		
		
		JPanel p30 = new JPanel();
		fdrLabel.setLabelFor(fdrTextF);
		fdrTextF.addActionListener(this);
		p30.setLayout(new BoxLayout(p30, BoxLayout.X_AXIS));
		p30.add(fdrLabel);
		
		c.weightx = 0.5; 
		c.gridx = 0; 
		c.gridy = 10; 
		varPanel.add(p30, c); 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 10; 
		varPanel.add(fdrTextF, c);
		fdrTextF.setVisible(false); 
		fdrLabel.setVisible(false); 
		


		JPanel p29 = new JPanel();
		bpLabel.setLabelFor(bestPeaksTextF);
		bestPeaksTextF.addActionListener(this);
		p29.setLayout(new BoxLayout(p29, BoxLayout.X_AXIS));
		p29.add(bpLabel);
		
		c.weightx = 0.5; 
		c.gridx = 0; 
		c.gridy = 7; 
		// gridy 7 puts best peaks above the choose label at 8, although it is added after the FDR
		// row.
		varPanel.add(p29, c); 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 7; 
		varPanel.add(bestPeaksTextF, c);
		bestPeaksTextF.setVisible(false); 
		bpLabel.setVisible(false); 


		

		JPanel p33 = new JPanel();
		memoryLabel.setLabelFor(memoryField);
		memoryField.addActionListener(this);
		p33.setLayout(new BoxLayout(p33, BoxLayout.X_AXIS));
		p33.add(memoryLabel);
		
		c.weightx = 0.5; 
		c.gridx = 0; 
		c.gridy = 11; 
		varPanel.add(p33, c); 
		c.weightx = 0.5; 
		c.gridx = 2; 
		c.gridy = 11; 
		// Starts with the memory default "6G".
		varPanel.add(memoryField, c);
		

		
		
			dispParamPanel.add(filesPanel); 
			dispParamPanel.add(varPanel); 
			
			 JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			 buttonPanel.add(runButton);
			runButton.addActionListener(this);
			
			// BoxLayout Y_AXIS stacks in add order, so the monitor that runApplication adds later
			// appears under these two.
			add(dispParamPanel); 
			add(buttonPanel);
	} 


	/**
	 * The branches are separate ifs, not else-if, and each is tested in turn. Buttons are matched
	 * by comparing the action command with bundle captions, and the combo box by source. The check
	 * branch parses every typed field before checking, so a run uses the values shown at that
	 * moment.
	 */
	public void actionPerformed(ActionEvent e) { 
		if (e.getActionCommand().equals(res.getString("BT_CHECKPARAM"))){
			// intValue truncates, so 30.9 becomes 30.
			MaqQT =	Double.valueOf(maqQTTextF.getValue()).intValue();
			// These three are overwritten on every check, unlike the optional fields below, which
			// change only when non-empty.
			ratioForFiltering =	new Float(ratioFilteringTextF.getValue());
			minimalCoverage = new Float(minThreshTextF.getValue());
			
			// Only the last letter is checked: "8G" or "512m" replace memory, while "8000" is
			// ignored and the previous value, "6G" at start, stays.
			if (memoryField.getText().endsWith("g")||memoryField.getText().endsWith("G")||memoryField.getText().endsWith("M")||memoryField.getText().endsWith("m")){
				memory = memoryField.getText();
			}
			// Blank text leaves the earlier value in place (null if never set), so clearing the
			// field after a check does not reset it. Text is parsed as a float and rounded, so
			// "36.6" gives 37 and "36.4" gives 36. Non-numeric text makes parseFloat throw
			// NumberFormatException out of the listener.
			if (minLengthTextF.getText().length() > 0){
				minLength  = Math.round(Float.parseFloat(minLengthTextF.getText()));
			}
			if (maxLengthTextF.getText().length() > 0){
				maxLength  = Math.round(Float.parseFloat(maxLengthTextF.getText()));
			}
			if (meanLengthTextF.getText().length() > 0){
				meanLength  = Math.round(Float.parseFloat(meanLengthTextF.getText()));
			}
			
			// Kept as a float with no rounding, unlike the lengths.
			if (fpTextF.getText().length() > 0){
				fpNumber  = Float.parseFloat(fpTextF.getText());
			}  
			
			if (fdrTextF.getText().length() > 0){
				fdr  = Float.parseFloat(fdrTextF.getText());
			}  
			
			
			// parseInt accepts only whole-number text: "300" works, while "300.0" throws
			// NumberFormatException.
			if (bestPeaksTextF.getText().length() > 0){
				maxNumberOfBestPeaks  = Integer.parseInt(bestPeaksTextF.getText());
			}  
			
			
			// The button is hidden before the launch, so this panel cannot start a second monitor
			// from it.
			if (checkParameters()){ 
				runButton.setVisible(false); 
				runApplication();
				
			} else {
				String message = "You did not set all mandatory parameters!\n"+ 
			    "Please check!\n\n\n" ; 
		       JOptionPane.showMessageDialog(null, message, res.getString("TXT_APPNAME") +" v"+0.1,
		    		   JOptionPane.INFORMATION_MESSAGE);
	 
			} 	
			
		
		}


		// A cancelled chooser returns null here, which discards a file chosen earlier.
		if (e.getActionCommand().equals(res.getString("BT_SET_CHIP_FILE"))){
			chipFile = getFileNameFromChooser(chIPfilename);
		} 
		
		if (e.getActionCommand().equals(res.getString("BT_SET_CONTROL_FILE"))){
			controlFile = getFileNameFromChooser(controlfilename);
		} 
		
		// The extra rows are revealed whenever this button fires, even if the chooser is cancelled
		// and genomeDir becomes null.
		if (e.getActionCommand().equals(res.getString("BT_SET_GENOME_DIR"))){
			genomeDir = getDirFromChooser(genomeDirectory);
			bestPeaksTextF.setVisible(true);
			bpLabel.setVisible(true);
			fpTextF.setVisible(true);
			fpLabel.setVisible(true);
			fdrTextF.setVisible(true);
			fdrLabel.setVisible(true);
			 
			chooseLabel.setVisible(true); 
			// the window grows to keep the revealed fields and the run button in view
			SwingUtilities.getWindowAncestor(this).pack();
		}  
		
		
		if (e.getActionCommand().equals(res.getString("BT_SET_OUTPUT_DIR"))){
			outputDir = getDirFromChooser(outputDirectory);
		} 
		
		if (e.getActionCommand().equals(res.getString("BT_SET_BLACKLIST_FILE"))){
			genomeBlackList = getFileNameFromChooser(blistFilename);
		} 
			
		
				
		// change aligner; the quality threshold field is only shown for Maq aligners
		if (e.getSource().equals(alignerComboBox)) {
			aligner = (String)alignerComboBox.getSelectedItem();  
			// A case-sensitive substring test. Hiding the row does not clear MaqQT, which is still
			// parsed from the hidden field at the next check and passed on.
			if (!aligner.contains("Maq")){
				maqQTTextF.setVisible(false);
				maqQTLabel.setVisible(false);
				
			}	else {
				maqQTTextF.setVisible(true);
				maqQTLabel.setVisible(true);
				
			}
		}
		
	}

	
	
	
	/**
	 * Passes every collected value by position, so the argument order must match
	 * ProgressMonitorEvsalia's constructor. minimalCoverage is rounded to an int, so 3.0 gives 3
	 * and 2.5 gives 3. Fields never set are passed as null.
	 */
	private void runApplication() { 
		JComponent newContentPane = new ProgressMonitorEvsalia(aligner, chipFile, controlFile, genomeDir, outputDir, genomeBlackList, minLength, maxLength, meanLength, MaqQT, ratioForFiltering, Math.round(minimalCoverage), fpNumber, fdr, maxNumberOfBestPeaks, memory);
	        // Opaque so the monitor paints its own background inside the wrapper panel.
	        newContentPane.setOpaque(true); 
	       
		 // The wrapper uses JPanel's default FlowLayout, which centres the monitor at its
		 // preferred size.
		 panelMonitor = new JPanel( );
		panelMonitor.add(newContentPane);
		add(panelMonitor);
		// the window grows to show the monitor panel under the form
		SwingUtilities.getWindowAncestor(this).pack();
	  }

	
	
	
	
	
	
	/**
	 * Checks chip file, control file and output directory in that order; the genome directory, the
	 * blacklist and the numeric values are not checked. A missing output directory is created with
	 * mkdir, which makes only the last path element, so a missing parent makes the check return
	 * false. A passing check may leave a new empty directory behind.
	 */
	private boolean checkParameters(){
		
		if (chipFile == null) {
			return false;
		}
		if (controlFile == null) {
			return false;
		}
		if (outputDir == null) {
			return false;
		} else {
			if (!outputDir.exists()){
				boolean success = outputDir.mkdir();
				if (!success) {
					return false;
				}
			}
		}
		
		return true;
	}
 

	
	
	
	
	/**
	 * Opens a dialog over this panel. On approve, the text field gets only the file's name, not
	 * its path, and the File is returned. On cancel, the field is cleared and null is returned.
	 * Any other result, such as a dialog error, returns null and leaves the field's text as it
	 * was.
	 */
	public File getFileNameFromChooser(JTextField textField){
		JFileChooser c = new JFileChooser();
		int rVal = c.showOpenDialog(this);
		if (rVal == JFileChooser.CANCEL_OPTION) {
			textField.setText("");
			return null;
		}
		if (rVal == JFileChooser.APPROVE_OPTION) {
			textField.setText(c.getSelectedFile().getName());
			return c.getSelectedFile();
		}
		return null;
	}
	

	
	
	/**
	 * Works like the file chooser but accepts only directories. The caller assigns the result
	 * directly, so cancelling drops a directory chosen earlier.
	 */
	public File getDirFromChooser(JTextField textField){
		JFileChooser c = new JFileChooser();
		c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int rVal = c.showOpenDialog(this);
		if (rVal == JFileChooser.CANCEL_OPTION) {
			textField.setText("");
			return null;
		}
		if (rVal == JFileChooser.APPROVE_OPTION) {
			textField.setText(c.getSelectedFile().getName());
			return c.getSelectedFile();
		}
		return null;
	}
	
}
