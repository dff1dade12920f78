/*
 * Builds an AWT window whose fields, checkbox and five buttons drive the generator: the
 * constructor stacks the components in a GridBagLayout, and actionPerformed handles every click by
 * comparing the event source with each button. Generate checks the library name, then passes the
 * field texts, the status field and the shared renames table to Main.writeTypeLibrary; Names
 * passes Main.analyzeClasses' result to a mapping editor built on the same table. Load and Save
 * move the fields, Main.typelibUuid, renames and the wrapper cache between the window and a
 * settings file. Any exception from a click is shown in the status field instead of being thrown.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The generator's main window: the input classes, the type library name and
 * the output directory; Generate, Names, Load and Save settings, Licence.
 */
class MainDialog extends Frame implements ActionListener {
    TextField inputField = new TextField(40);
    TextField libraryField = new TextField(40);
    TextField outputField = new TextField(40);
    TextField statusField = new TextField(40);
    Checkbox dumpCheck = new Checkbox(Messages.DUMP_ANALYSIS);
    Button generateButton = new Button(Messages.GENERATE);
    Button namesButton = new Button(Messages.NAMES);
    Button loadButton = new Button(Messages.LOAD_SETTINGS);
    Button saveButton = new Button(Messages.SAVE_SETTINGS);
    Button licenseButton = new Button(Messages.LICENSE_INFORMATION);
    LicenseDialog licenseDialog = new LicenseDialog();
    /**
     * Class renames passed by reference to the generator, the analyser and the mapping editor;
     * loadSettings replaces this field with the loaded table rather than filling the old one.
     */
    Hashtable renames = new Hashtable();

    public static void main(String[] args) {
        new MainDialog().setVisible(true);
    }

    MainDialog() {
        super(Messages.MAIN_DIALOG_TITLE);
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // Each constrained component fills its cell, stretches horizontally and ends its row
        // (REMAINDER), so every label sits left of its field and the checkbox, button panel and
        // status field each take a full row.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        setLayout(gbl);

        add(new Label(Messages.JAVA_CLASSES_AND_INTERFACES));
        add(inputField);
        // Setting constraints after add still takes effect, because GridBagLayout reads them only
        // when the container is laid out, which first happens at pack().
        gbl.setConstraints(inputField, gbc);
        add(new Label(Messages.NAME_OF_GENERATED_IDL_FILE));
        add(libraryField);
        gbl.setConstraints(libraryField, gbc);
        add(new Label(Messages.OUTPUT_DIRECTORY));
        add(outputField);
        gbl.setConstraints(outputField, gbc);
        add(dumpCheck);
        gbl.setConstraints(dumpCheck, gbc);

        Panel p = new Panel();
        p.add(generateButton);
        p.add(namesButton);
        p.add(loadButton);
        p.add(saveButton);
        p.add(licenseButton);
        add(p);
        gbl.setConstraints(p, gbc);
        statusField.setEditable(false);
        add(statusField);
        gbl.setConstraints(statusField, gbc);
        pack();

        generateButton.addActionListener(this);
        namesButton.addActionListener(this);
        loadButton.addActionListener(this);
        saveButton.addActionListener(this);
        licenseButton.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole JVM, not just this frame.
                System.exit(0);
            }
        });
    }

    public void actionPerformed(ActionEvent event) {
        try {
            // Generate only runs when the name is valid; if it isn't, no other branch matches the
            // generate button, so the click only leaves isLibraryNameValid's message in the status
            // field.
            if (event.getSource() == generateButton && isLibraryNameValid()) {
                // The dump checkbox is copied into a static generator flag before each run, so it
                // affects later runs of the generator too.
                ComWrapperGenerator.debug = dumpCheck.getState();
                Main.writeTypeLibrary(outputField.getText().trim(), inputField.getText(),
                        libraryField.getText().trim(), statusField, renames);
            } else if (event.getSource() == namesButton) {
                // The analysis uses the current renames table, and the editor works on that same
                // table.
                editNames(Main.analyzeClasses(inputField.getText(), statusField, libraryField.getText().trim(), renames));
            } else if (event.getSource() == loadButton) {
                File file = chooseFile(Messages.LOAD_SETTINGS_DIALOG_TITLE, FileDialog.LOAD);
                if (file != null)
                    loadSettings(file);
            } else if (event.getSource() == saveButton) {
                File file = chooseFile(Messages.SAVE_SETTINGS_DIALOG_TITLE, FileDialog.SAVE);
                if (file != null)
                    saveSettings(file);
            } else if (event.getSource() == licenseButton) {
                licenseDialog.show();
            }
        } catch (Exception e) {
            // Every failure from any button, including settings I/O errors, ends here as a status
            // message.
            statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
        }
    }

    /**
     * Trims first, then rejects an empty name or one with any whitespace inside; for example "My
     * Lib" fails at its space and "MyLib" passes.
     */
    boolean isLibraryNameValid() {
        String name = libraryField.getText().trim();
        if (name.length() == 0) {
            statusField.setText(Messages.TYPE_LIBRARY_NAME_NOT_SPECIFIED);
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isWhitespace(name.charAt(i))) {
                statusField.setText(Messages.TYPE_LIBRARY_NAME_NO_WHITESPACE);
                return false;
            }
        }
        return true;
    }

    void editNames(Hashtable classInfos) {
        new MappingEditorDialog(this, classInfos, renames).setVisible(true);
    }

    File chooseFile(String title, int mode) {
        FileDialog fd = new FileDialog(this, title, mode);
        fd.setVisible(true);
        // FileDialog returns a null file name when the user cancels, so this returns null and both
        // callers skip the load or save.
        return fd.getFile() == null ? null : new File(fd.getDirectory(), fd.getFile());
    }

    // reads the settings as Main does for a settings file given on the command line
    void loadSettings(File file) throws IOException {
        // The reader can push back up to two characters while XmlElement parses the file.
        PushbackReader reader = new PushbackReader(new FileReader(file), 2);
        MappingSettings settings = new MappingSettings(new XmlElement(reader));
        reader.close();
        inputField.setText(settings.name.text);
        // Concatenating with "" turns each attribute value into a String; a missing attribute
        // becomes the text "null".
        Main.typelibUuid = settings.description.attributes.get(decode("")) + "";
        outputField.setText(settings.description.attributes.get(decode("")) + "");
        libraryField.setText(settings.description.attributes.get(decode("")) + "");
        // The loaded table replaces the one an already opened mapping editor was given.
        renames = settings.classRenames;
        ComWrapperGenerator.setWrapperCache(settings.wrapperCache);
        statusField.setText(Messages.translate(Messages.SETTINGS_LOADED_FROM, file));
    }

    // writes the sections in the order MappingSettings reads them
    void saveSettings(File file) throws IOException {
        // PrintStream records write errors instead of throwing them, so only opening the file can
        // raise the IOException here.
        PrintStream out = new PrintStream(new FileOutputStream(file));
        out.println("<" + decode("") + ">");
        out.println("<" + decode("") + ">" + inputField.getText() + "</" + decode("") + ">");
        out.println("<" + decode("") + attribute(decode(""), Main.typelibUuid)
                + attribute(decode(""), outputField.getText()) + attribute(decode(""), libraryField.getText()) + "/>");
        out.println("<" + decode("") + "/>");
        out.println("<" + decode("") + ">");
        // One element per rename, in the Hashtable's unspecified order.
        for (Enumeration e = renames.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            out.println("<" + decode("") + attribute(decode(""), key) + attribute(decode(""), renames.get(key)) + "/>");
        }
        out.println("</" + decode("") + ">");
        out.println("<" + decode("") + ">");
        Hashtable cache = ComWrapperGenerator.getWrapperCache();
        for (Enumeration e = cache.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Each cache value is a String array whose first three entries are written; a shorter
            // array throws, which actionPerformed reports.
            String[] uuids = (String[])cache.get(key);
            out.println("<" + decode("") + attribute(decode(""), key) + attribute(decode(""), uuids[0])
                    + attribute(decode(""), uuids[1]) + attribute(decode(""), uuids[2]) + "/>");
        }
        out.println("</" + decode("") + ">");
        out.println("</" + decode("") + ">");
        out.close();
        statusField.setText(Messages.translate(Messages.SETTINGS_SAVED_TO, file));
    }

    private static String attribute(String name, Object value) {
        // Values go in through String concatenation, so attribute("x", 5) gives ' x="5"' and a
        // null value gives ' x="null"'.
        return " " + name + "=\"" + value + "\"";
    }

    // the tag and attribute names are hidden like the package's other strings
    private static String decode(String s) {
        return s;
    }
}
