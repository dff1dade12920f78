/*
 * Builds a modal dialog where the caller's table of name mappings is edited through a
 * ClassPropertyPanel and written back only when OK is pressed. The constructor sorts the supplied
 * class records and adds them to the panel in that order. One message label is shared by the panel
 * and the button row. OK and Cancel both dispose the dialog, but only OK refills the caller's
 * Hashtable, so the caller sees the result through the object it passed in.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class MappingEditorDialog extends Dialog implements ActionListener {
    ClassPropertyPanel classPanel;
    JLabel messageLabel = null;
    /**
     * The class used to find the icon is looked up on first use and cached in the static
     * resourceClass, so later dialogs reuse it; a missing class surfaces as NoClassDefFoundError
     * during construction.
     */
    ImageIcon messageIcon =
            new ImageIcon(
                    ((resourceClass == null) ? (resourceClass = classForName(decryptString(""))) :
                            resourceClass).getResource(
                            decryptString("")));
    private Hashtable nameMappings;
    private JButton okButton = new JButton(decryptString(""));
    private JButton cancelButton = new JButton(Messages.CANCEL);
    static Class resourceClass;

    MappingEditorDialog(Frame parent, Hashtable classInfos, Hashtable nameMappings) {
        super(parent, true);
        this.setTitle(decryptString(""));
        this.nameMappings = nameMappings;

        this.setLayout(new BorderLayout());

        JPanel editorPanel;
        editorPanel = new JPanel();

        {
            editorPanel.setBorder(BorderFactory.createTitledBorder(decryptString("")));
            // The label is created before the panel because ClassPropertyPanel receives it, and it
            // is later placed in the button row, so messages from the panel appear beside the
            // buttons.
            messageLabel = new JLabel("", null, SwingConstants.LEFT);
            messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            messageLabel.setFont(new Font(decryptString(""), Font.BOLD, 10));
            classPanel = new ClassPropertyPanel(nameMappings, messageLabel);
            editorPanel.setLayout(new BorderLayout());
            editorPanel.add(classPanel, decryptString(""));
        }
        this.add(editorPanel, decryptString(""));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        // The label column takes all extra width (weightx 1), while the buttons in columns 1 and 2
        // take none and keep to the east edge.
        gc.weightx = 1;
        gc.weighty = 0;
        gc.gridx = 0;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.fill = gc.BOTH;
        gc.insets = new Insets(2, 10, 2, 2);
        buttonPanel.add(messageLabel, gc);
        gc.gridx = 1;
        gc.weightx = 0;
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = gc.EAST;

        buttonPanel.add(cancelButton, gc);
        gc.gridx = 2;
        buttonPanel.add(okButton, gc);
        this.add(buttonPanel, decryptString(""));
        setSize(600, 400);
        // The values are copied into a Vector so sorting leaves classInfos untouched; each value
        // must be a ComWrapperGenerator or the cast below throws ClassCastException.
        java.util.Vector sortable = new java.util.Vector(classInfos.values());
        java.util.Collections.sort(sortable, new ClassInfoComparator(this));
        for (int n = 0; n < sortable.size(); n++) {
            ComWrapperGenerator nextInfo = (ComWrapperGenerator)sortable.get(n);
            classPanel.addClass(nextInfo);
        }
        addWindowListener(new DialogCloser(this));
    }

    /**
     * Shows the text with the shared icon; clearMessage removes both again.
     */
    public void displayMessage(String s) {
        messageLabel.setText(s);
        messageLabel.setIcon(messageIcon);
    }

    public void clearMessage() {
        messageLabel.setText("");
        messageLabel.setIcon(null);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // Emptying first means mappings dropped in the panel do not survive, while the caller
            // keeps the same Hashtable object.
            this.nameMappings
                    .clear();      // Clear out the hashtable we're using
            this.nameMappings.putAll(classPanel.getNameMappings());
            this.dispose();
        } else if (e.getSource() == cancelButton) {
            this.dispose();
        }
    }

    // Loads a class by name, reporting a missing class as NoClassDefFoundError
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * XORs each character with a mask picked by its index modulo 5, so index 7 uses the mask for
     * remainder 2; applying it twice returns the input.
     */
    private static String decryptString(String encrypted) {
        char[] temp = encrypted.toCharArray();
        for (int i = 0, n = temp.length; i < n; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 5; break;
                case 1: mask = 9; break;
                case 2: mask = 48; break;
                case 3: mask = 30; break;
                default: mask = 89; break;
            }
            temp[i] = (char) (temp[i] ^ mask);
        }
        return new String(temp);
    }
}
