package components;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window of its own that shows a text, scrollable. It opens itself when built, and closing it
 * closes only this window.
 */
public class TextFrame extends JFrame {
    private JTextArea textArea = new JTextArea(25, 70);

    /**
     * Shows the sites of each motif, motif after motif.
     */
    public TextFrame(String title, ArrayList<ArrayList<String>> motifs) {
        super(title);
        for (int i = 0; i < motifs.size(); i++) {
            textArea.append("Motif " + (i + 1) + "\n");
            for (String site : motifs.get(i)) {
                textArea.append(site + "\n");
            }
            textArea.append("\n");
        }
        open();
    }

    /**
     * Shows the text of the file.
     */
    public TextFrame(String title, File file) {
        super(title);
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String s;
            while ((s = br.readLine()) != null) {
                textArea.append(s + "\n");
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        open();
    }

    private void open() {
        textArea.setEditable(false);
        textArea.setCaretPosition(0);
        add(new JScrollPane(textArea));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        pack();
        setVisible(true);
    }
}
