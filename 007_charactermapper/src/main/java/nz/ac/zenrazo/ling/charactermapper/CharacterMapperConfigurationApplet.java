/*
 * Lets a user edit a character-mapping layer's settings: the source layer, the target language,
 * what to do with unmapped characters, and an ordered list of match/replacement string pairs. init
 * builds the widgets from the applet parameters LayerIds and LayerNames, then fills them by
 * passing the "configuration" parameter to setLayerConfiguration. getLayerConfiguration reads the
 * widgets back into Properties text, in which table row i becomes MappingX/RepresentationX with X
 * = i. It returns null whenever the user must fix something first. The nested AutoComplete combo
 * box completes typed prefixes of language names.
 */
package nz.ac.zenrazo.ling.charactermapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import nz.ac.zenrazo.ling.LanguagesIso639;
import nz.ac.zenrazo.ling.layermanager.ILayerConfigurationApplet;

/**
 * Character Mapper configuration applet.
 *
 * @see CharacterMapperManager
 */
public class CharacterMapperConfigurationApplet extends JApplet implements ILayerConfigurationApplet
{
    private static final long serialVersionUID = 1L;

    /**
     * Items are in the same order as aIds, so the selected index also indexes aIds.
     */
    protected JComboBox cboLayer;
    /**
     * Created empty in init; setLayerConfiguration checks each loaded representation against it
     * and swaps in the stored value on a match.
     */
    protected Hashtable<String,String> htLayerIdLookup; // translate layer name to id
    /**
     * Layer ids parallel to cboLayer's names; getLayerConfiguration saves aIds[selected index] as
     * LayerId.
     */
    protected String [] aIds;
    /**
     * Holds the language names from iso, with "<all>" at index 0 meaning no particular language.
     */
    protected JComboBox cboLanguage;
    /**
     * Index 0 is "Copy" and index 1 is "Ignore"; setLayerConfiguration selects by these positions,
     * so the array order in init must stay the same.
     */
    protected JComboBox cboDefaultMapping;
    protected JTable grdMappings;
    /**
     * Column 0 is the text to match and column 1 the text to save; row order is match priority and
     * becomes the MappingX numbering.
     */
    protected DefaultTableModel aMappings;
    /**
     * These text buttons are replaced in init by icon buttons; if loading an icon throws, that
     * button and the ones after it keep these text labels.
     */
    protected JButton btnAdd = new JButton("+");
    protected JButton btnDelete = new JButton("-");
    protected JButton btnUp = new JButton("Up");
    protected JButton btnDown = new JButton("Down");

    /**
     * Converts between language codes and the display names shown in cboLanguage, in both
     * directions.
     */
    protected LanguagesIso639 iso = new LanguagesIso639();

    /**
     * Initializer.
     * @see JApplet#init()
     */
    public void init()
    {	try
	{
	    // A failure only logs a message and leaves the default look and feel.
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	catch (Exception e)
	{
	    System.err.println("Could not set Look and Feel: "+e.getMessage());
	}
	getContentPane().setLayout(new BorderLayout(2,2));
	setBackground(Color.WHITE);
	getContentPane().setBackground(Color.WHITE);

        // LayerIds and LayerNames are parallel comma-separated lists, e.g. "2,5" with
        // "orthography,phonemes" gives aIds {"2","5"} and the combo items
        // {"orthography","phonemes"}.
        StringTokenizer tokIds = new StringTokenizer(getParameter("LayerIds"),",");
        StringTokenizer tokNames = new StringTokenizer(getParameter("LayerNames"),",");
        htLayerIdLookup = new Hashtable<String,String>();
        // Both arrays are sized by the id count; if there are fewer names than ids, nextToken
        // throws NoSuchElementException, and extra names are ignored.
        aIds = new String[tokIds.countTokens()];
        String [] aNames = new String[tokIds.countTokens()];
        int i = 0;
        while (tokIds.hasMoreTokens())
        {
            aIds[i] = tokIds.nextToken();
            aNames[i] = tokNames.nextToken();
            i++;
        }
        cboLayer = new JComboBox(aNames);
        cboLayer.setToolTipText("Which layer to contains the source characters");

        // combo box of language names
        cboLanguage = new AutoComplete(iso.getNames().toArray());
        // "<all>" goes first so it is the initial selection and matches the fallback value that
        // setLayerConfiguration selects for an unknown language.
        cboLanguage.insertItemAt("<all>", 0);
        cboLanguage.setEditable(true);
        cboLanguage.setToolTipText("Language to target");
        cboLanguage.setSelectedIndex(0);

        String [] aDefaulMapping = {"Copy","Ignore"};
        cboDefaultMapping = new JComboBox(aDefaulMapping);
        cboDefaultMapping.setToolTipText("What to do if a character is found that has no mapping");

        JPanel pnl = new JPanel();
        pnl.setBackground(Color.WHITE);
        GridBagLayout layerLayout = new GridBagLayout();
        pnl.setLayout(layerLayout);

        // gridy 0 with RELATIVE gridx places the label/combo pairs in one row in the order they
        // are added; labels get weightx 1 and combos 5, so most spare width goes beside the
        // combos.
        GridBagConstraints labelConstraints = new GridBagConstraints(
            GridBagConstraints.RELATIVE, 0, 1, 1, 1/* weightx*/, 0/* weighty*/,
            GridBagConstraints.WEST/* anchor*/,
            GridBagConstraints.NONE /* fill*/,
            new Insets(2, 2, 2, 2)/* insets*/,
            2/* ipadx*/, 2/* ipady*/);
        JLabel lbl = new JLabel("Source Layer");
        layerLayout.setConstraints(lbl, labelConstraints);
        pnl.add(lbl);

        GridBagConstraints comboConstraints = new GridBagConstraints(
            GridBagConstraints.RELATIVE, 0, 1, 1, 5/* weightx*/, 0/* weighty*/,
            GridBagConstraints.WEST /* anchor*/,
            GridBagConstraints.NONE /* fill*/,
            new Insets(2, 2, 2, 2)/* insets*/,
            2/* ipadx*/, 2/* ipady*/);
        layerLayout.setConstraints(cboLayer, comboConstraints);
        pnl.add(cboLayer);

        lbl = new JLabel("Language");
        layerLayout.setConstraints(lbl, labelConstraints);
        pnl.add(lbl);
        layerLayout.setConstraints(cboLanguage, comboConstraints);
        pnl.add(cboLanguage);
        
        getContentPane().add(pnl, BorderLayout.NORTH);

        Object [] aColumnHeadings = {"Source characters to match","Characters to save"};
        aMappings = new DefaultTableModel(aColumnHeadings,0);
        grdMappings = new JTable(aMappings);
        grdMappings.setRowSelectionAllowed(true);
        grdMappings.setColumnSelectionAllowed(false);
        // Single selection means the up, down and delete buttons always act on exactly one row.
        grdMappings.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel pnlMappings = new JPanel(new BorderLayout(2,2));
        pnlMappings.setBackground(java.awt.Color.WHITE);
        pnlMappings.setBorder(new TitledBorder(new EtchedBorder(), "Mappings"));
        pnlMappings.add(new JScrollPane(grdMappings), BorderLayout.CENTER);
        getContentPane().add(pnlMappings, BorderLayout.CENTER);
        grdMappings.setToolTipText("List of character strings to map to other characters strings. The first string that matches causes the corresponding representation to be added.");
        // create the buttons
        try
        {	
            // The fields are reassigned here, before any listener is attached, so the listeners
            // below land on the buttons actually added to the panel.
            btnAdd = new JButton(
                new ImageIcon(this.getClass().getResource("list-add.png")));
            btnDelete = new JButton(
                new ImageIcon(this.getClass().getResource("list-remove.png")));
            btnUp = new JButton(
                new ImageIcon(this.getClass().getResource("go-up.png")));
            btnDown = new JButton(
                new ImageIcon(this.getClass().getResource("go-down.png")));
        }
        catch (Exception exception)
        {
            System.err.println("Could not load button icon: " + exception);
        }
        // add buttons to the button panel
        pnl = new JPanel();
        pnl.setBackground(Color.WHITE);
        GridBagLayout buttonLayout = new GridBagLayout();
        // gridx 0 with RELATIVE gridy stacks the buttons vertically in the order they are added.
        GridBagConstraints buttonConstraints = new GridBagConstraints(
            0,GridBagConstraints.RELATIVE,1,1, 0/*weightx*/, 0/*weighty*/,
            GridBagConstraints.CENTER/*anchor*/, GridBagConstraints.NONE/*fill*/,
            new Insets(5,5,5,5), 5/*ipadx*/, 5/*ipady*/);
        pnl.setLayout(buttonLayout);        
        buttonLayout.setConstraints(btnAdd, buttonConstraints);
        pnl.add(btnAdd);
        buttonLayout.setConstraints(btnUp, buttonConstraints);
        pnl.add(btnUp);
        buttonLayout.setConstraints(btnDown, buttonConstraints);
        pnl.add(btnDown);
        buttonLayout.setConstraints(btnDelete, buttonConstraints);
        pnl.add(btnDelete);
        pnlMappings.add(pnl, BorderLayout.EAST);

        // add button listener
        btnAdd.setToolTipText("Add a mapping");
        btnAdd.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // New rows are appended blank at the bottom, i.e. lowest priority;
                    // getLayerConfiguration refuses to save while a match cell is still empty.
                    Object[] aRow = {"",""};
                    aMappings.addRow(aRow);
                }
            });

        // delete button listener
        btnDelete.setToolTipText("Remove selected mapping");
        btnDelete.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // getSelectedRow returns -1 when nothing is selected, so the guard below
                    // ignores the click.
                    int iSelectedRow = grdMappings.getSelectedRow();
                    if (iSelectedRow >= 0)
                    { // a mapping was selected
                        // String concatenation shows a null cell as text instead of throwing.
                        String sMapping = ""+aMappings.getValueAt(iSelectedRow, 0);
                        if (JOptionPane.showConfirmDialog(getContentPane(),
                            "Are you sure you want to delete mapping '"
                            +sMapping+"'?",
                            "Delete Mapping",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE)
                            == JOptionPane.YES_OPTION)
                        {
                            aMappings.removeRow(iSelectedRow);
                        }
                    } // a mapping was selected
                }
            });

        // up button listener
        btnUp.setToolTipText("Move selected mapping up (match it earlier)");
        btnUp.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int iSelectedRow = grdMappings.getSelectedRow();
                    // Requiring a row above 0 keeps the top row where it is.
                    if (iSelectedRow > 0)
                    { // not already at the top
                        // Committing a pending edit before moving rows makes the typed text land
                        // in the row being edited rather than in whichever row takes its index.
                        if (grdMappings.getCellEditor() != null) {
                            grdMappings.getCellEditor().stopCellEditing();
                        }
                        // Swaps the row with the one above, e.g. a selected row 3 becomes row 2
                        // and the old row 2 becomes row 3.
                        aMappings.moveRow(iSelectedRow, iSelectedRow, iSelectedRow-1);
                        // Re-selecting the moved row lets repeated clicks keep moving the same
                        // mapping.
                        grdMappings.setRowSelectionInterval(
                            iSelectedRow-1, iSelectedRow-1);
                    } // not already at the top
                }
            });

        // down button listener
        btnDown.setToolTipText("Move selected mapping down (match it later)");
        btnDown.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int iSelectedRow = grdMappings.getSelectedRow();
                    // The upper bound leaves the last row alone, e.g. with 4 rows a selected row 3
                    // is not moved.
                    if (iSelectedRow >= 0
                        && iSelectedRow < aMappings.getRowCount()-1)
                    { // not already at the bottom
                        if (grdMappings.getCellEditor() != null) {
                            grdMappings.getCellEditor().stopCellEditing();
                        }
                        aMappings.moveRow(iSelectedRow, iSelectedRow, iSelectedRow+1);
                        grdMappings.setRowSelectionInterval(
                            iSelectedRow+1, iSelectedRow+1);
                    } // not already at the bottom
                }
            });

        // default mapping panel
        JPanel pnlDefaultMapping = new JPanel(new BorderLayout(2,2));
        pnlDefaultMapping.setBackground(java.awt.Color.WHITE);
        pnlDefaultMapping.add(cboDefaultMapping, BorderLayout.WEST);
        pnlDefaultMapping.add(new JLabel("characters with no mapping"), BorderLayout.CENTER);
        pnlMappings.add(pnlDefaultMapping, BorderLayout.SOUTH);


        // The configuration arrives as a single parameter with newlines encoded as "-newline-";
        // decoding them restores one property per line for Properties.load.
        setLayerConfiguration(getParameter("configuration").replaceAll("-newline-","\n"));

    }

    /**
     * Updates the configuration panel so that it shows the given
     * configuration.
     */
    public void setLayerConfiguration(String sConfiguration)
    {
        try
        {
            Properties settings = new Properties();
            // StringBufferInputStream keeps only the low eight bits of each char, and
            // Properties.load then reads key=value lines with backslash escapes.
            settings.load(new java.io.StringBufferInputStream(sConfiguration));

            String sSourceLayerId = settings.getProperty("LayerId");
            if (sSourceLayerId == null || sSourceLayerId.length() == 0)
            { // not specified
                // A missing or empty LayerId falls back to layer id "2".
                sSourceLayerId = "2";
            } // not specified
            // Only an exact "Copy" selects Copy; a missing or different value selects Ignore.
            if ("Copy".equals(settings.getProperty("DefaultMapping")))
            {
                cboDefaultMapping.setSelectedIndex(0);
            }
            else
            { // ignore
                cboDefaultMapping.setSelectedIndex(1);
            } // ignore
            String sLanguage = settings.getProperty("Language");
            // A code that nameFromCode cannot turn into a name is shown as "<all>".
            if (iso.nameFromCode(sLanguage) != null) {
                sLanguage = iso.nameFromCode(sLanguage);
            } else {
               sLanguage = "<all>"; 
            }
            cboLanguage.setSelectedItem(sLanguage);

            // select the source layer
            try
            {
                // Linear search for the stored id; if none matches, cboLayer keeps its current
                // selection, which is index 0 on first load.
                for (int i = 0; i < Array.getLength(aIds); i++)
                {
                    if (sSourceLayerId.equals(aIds[i]))
                    {
                        cboLayer.setSelectedIndex(i);
                        break;
                    }
                }
            }
            catch (Exception exception)
            { // failed to choose the source layer - ignore
            } // failed to choose the source layer - ignore

            // add the mappings to the UI
            for (int mappingIndex = 0;
                 settings.getProperty("Mapping"+mappingIndex) != null;
                 mappingIndex++)
            { // for each mapping
                // Keys are read from Mapping0 upward and stop at the first missing index, so with
                // Mapping0 and Mapping2 only Mapping0 is loaded.
                String sMapping = settings.getProperty("Mapping"+mappingIndex);
                String sRepresentation = settings.getProperty("Representation"+mappingIndex);

                if (htLayerIdLookup.containsKey(sRepresentation))
                {
                    sRepresentation = htLayerIdLookup.get(sRepresentation);
                }

                Object[] aRow = {sMapping,sRepresentation};
                // Rows are appended after any rows already in the table.
                aMappings.addRow(aRow);
            } // next mapping
        }
        catch (java.io.IOException x)
        {
            // layer probably not configured yet, so just leave defaults
            // displayed
            System.out.println("Layer not yet configured: "+x);
        }
        // The panel is repainted after loading, including when the catch above has left the
        // defaults in place.
        this.repaint();
    } // end of setLayerConfiguration()
    

    /**
     * Returns a configuration string, composed of newline separated VAR=VAL definitions.
     * Currently, the available variables are:
     * <ul>
     *  <li>Mapping<i>X</i> - The string representing text to match, which will result in the
     *      corresponding character representation being added.</li>
     *  <li>Representation<i>X</i> - The corresponding text to add when the Mapping<i>X</i> text is matched.</li>
     *  <li>LayerId - The tokens in the source transcript layer to base the generation on</li>
     *  <li>Language - The language of the characters in the source transcript layer</li>
     *  <li>DefaultMapping - string that specifies the action for characters with no mapping ("Copy" or "Ignore")</li>
     * </ul>
     * 
     * @return A newline-delimited list of variable name and string value pairs.
     */
    public String getLayerConfiguration()
    {
        // ensure we're not mid-edit of some cell's contents
        if (grdMappings.getCellEditor() != null) {
            // Commits a pending cell edit so the model holds the text still being typed.
            grdMappings.getCellEditor().stopCellEditing();
        }

        Properties settings = new Properties();
        
        // The selected index is looked up in aIds, relying on cboLayer's items being in aIds
        // order.
        settings.setProperty("LayerId", aIds[cboLayer.getSelectedIndex()]);

        // With no rows, Ignore would drop every character, so that is refused outright; with Copy
        // the user is asked to confirm, and only OK continues, saving no MappingX keys.
        if (aMappings.getRowCount() == 0)
        { // no mappings
            if ("Ignore".equals(cboDefaultMapping.getSelectedItem()))
            { // will be completely lost
                JOptionPane.showMessageDialog(
                    this,
                    "You haven't specified any mappings to match the layer against." +
                    "\nAdd at least one mapping by clicking the + button.",
                    "No Mappings",
                    JOptionPane.ERROR_MESSAGE);
                btnAdd.grabFocus();
                // A null return means nothing should be saved yet; the focus moves to the add
                // button so the user can create a mapping.
                return null;
            } // will be completely lost
            else if (JOptionPane.showConfirmDialog(
                         this,
                         "You haven't specified any mappings to match the layer"
                         +" against.\nAre you sure you want to simply copy"
                         +" all annotations from the source layer?",
                         "No Mappings",
                         JOptionPane.OK_CANCEL_OPTION,
                         JOptionPane.QUESTION_MESSAGE)
                     == JOptionPane.CANCEL_OPTION)
            { // bail to make a mapping
                btnAdd.grabFocus();
                return null;
            } // bail to make a mapping
        } // no mappings

        // add all the valid mappings
        Enumeration enMappings = aMappings.getDataVector().elements();
        int i = 0;
        while (enMappings.hasMoreElements())
        {
            Vector vRow = (Vector)enMappings.nextElement();
            
            String sMapping = ""+vRow.elementAt(0);
            // One empty match cell stops the whole save; an empty representation is accepted.
            if (sMapping.length() == 0)
            { // empty mapping specified - bail
                JOptionPane.showMessageDialog(
                    this,
                    "You have specified an empty mapping." +
                    "\nPlease delete this mapping" +
                    "\nor enter some characters to match on the left hand side.",
                    "Empty Mapping",
                    JOptionPane.ERROR_MESSAGE);
                btnAdd.grabFocus();
                return null;
            } // empty mapping specified - bail

            String sRepresentation = ""+vRow.elementAt(1);
            
            settings.setProperty("Mapping"+i, sMapping);
            settings.setProperty("Representation"+i, sRepresentation);
            i++;
        } // next line

        // add language
        if (cboLanguage.getSelectedItem() != null) {
            String sLanguage = cboLanguage.getSelectedItem().toString();
            if (sLanguage.equals("<all>")){
               sLanguage = ""; 
            } else if (iso.codeFromName(sLanguage) != null) {
                // "<all>" is saved as an empty string and a known name as its code; text typed
                // into the editable combo that is not a known name is saved exactly as typed.
                sLanguage = iso.codeFromName(sLanguage);
            }
            settings.setProperty("Language", sLanguage);
        } else {
            settings.setProperty("Language", "");
        }

        // Saves the selected text, either "Copy" or "Ignore", which setLayerConfiguration compares
        // with "Copy".
        settings.setProperty(
            "DefaultMapping", cboDefaultMapping.getSelectedItem().toString());

        try 
        {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // store escapes special characters and writes a timestamp comment line before the
            // key=value lines.
            settings.store(out, null);
            return out.toString();
        }
        catch (java.io.IOException exception)
        {
            // An IOException also returns null, the same signal as a failed check above.
            return null;
        }
    } // end of getLayerConfiguration()

    /**
     * ComboBox with autocomplete.
     */
    class AutoComplete extends JComboBox implements JComboBox.KeySelectionManager
    {
        private static final long serialVersionUID = 1L;

        /**
         * The key prefix built up by selectionForKey across quick keystrokes.
         */
        private String searchFor;
        /**
         * Time in milliseconds of the last keystroke, used to decide whether a key extends
         * searchFor or starts a new prefix.
         */
        private long lap;
        
        /**
         * A text document that notifies the combo box after each insertion, so completion runs as
         * the user types.
         */
        public class CBDocument extends PlainDocument
        {
            private static final long serialVersionUID = 1L;
            
            public void insertString(
                int offset, String text, AttributeSet attributes)
                throws BadLocationException
            {
                // A null insertion is ignored.
                if (text == null)
                {
                    return;
                }
                super.insertString(offset, text, attributes);
    
                // The event fires only for non-empty insertions while the popup is closed, which
                // starts the completing listener added in the constructor.
                if (!isPopupVisible() && text.length() != 0)
                {
                    fireActionEvent();
                }
            }
        }
    
        public AutoComplete(Object[] items)
        {
            super(items);
            // Starting lap at construction time means the first key within a second is treated as
            // extending searchFor.
            lap = new Date().getTime();
    
            // The combo box serves as its own key selection manager, so selectionForKey below
            // handles key presses.
            setKeySelectionManager(this);
            if (getEditor() != null)
            {
                // The editor component is assumed to be a JTextField, as with the default combo
                // box editor.
                JTextField tf = (JTextField) getEditor().getEditorComponent();
                if (tf != null)
                {
                    tf.setDocument(new CBDocument());
                    addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt)
                        {
                            JTextField tf = (JTextField) getEditor().getEditorComponent();
                            String text = tf.getText();
                            ComboBoxModel aModel = getModel();
                            String current;
                            for (int i = 0; i < aModel.getSize(); i++)
                            {
                                // Takes the first item in model order that starts with the typed
                                // text, ignoring case.
                                current = aModel.getElementAt(i).toString();
                                if (current.toLowerCase().startsWith(text.toLowerCase()))
                                {
                                    tf.setText(current);
                                    // Selecting the untyped tail lets the next keystroke overwrite
                                    // it, e.g. typing "eng" shows "English" with "lish" selected.
                                    tf.setSelectionStart(text.length());
                                    tf.setSelectionEnd(current.length());
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Builds a prefix from keystrokes less than 1000 ms apart and returns the index of the
         * first item starting with it, or -1 if none does; e.g. "f" then "r" within a second
         * searches "fr", but after a longer pause "r" alone.
         */
        public int selectionForKey(char aKey, ComboBoxModel aModel)
        {
            long now = new Date().getTime();
            // Backspace removes the last character of the prefix instead of adding one, as long as
            // there is a prefix to shorten.
            if (searchFor != null && aKey == KeyEvent.VK_BACK_SPACE && searchFor.length() > 0)
            {
                searchFor = searchFor.substring(0, searchFor.length() - 1);
            }
            else
            {
                if (lap + 1000 < now)
                {
                    searchFor = "" + aKey;
                }
                else
                {
                    searchFor = searchFor + aKey;
                }
            }
            // Recording the time of every key, backspace included, measures the 1000 ms gap from
            // the previous keystroke.
            lap = now;
            String current;
            for (int i = 0; i < aModel.getSize(); i++)
            {
                current = aModel.getElementAt(i).toString().toLowerCase();
                if (current.toLowerCase().startsWith(searchFor.toLowerCase()))
                    return i;
            }
            return -1;
        }
    
        /**
         * Makes the inherited protected method public; CBDocument's insertString calls it after
         * each insertion.
         */
        public void fireActionEvent()
        {
            super.fireActionEvent();
        }
    }
    
} // end of class CharacterMapperConfigurationApplet
