/*
 * Builds the editor for one ClassNode: a title label and one of two toolbars along the top, and a
 * table over MappingTableModel filling the rest. Every control writes into the shared mappings
 * Hashtable, which the table model also reads. The local toolbar's check box and name field add or
 * remove the class's own entry. The global toolbar's buttons create or delete entries through the
 * model, and the table edits field entries. classNode is null until setCurrentClassNode runs, and
 * the handlers dereference it, so a node must be set first; table selection changes then drive the
 * status label owned by the caller.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Edits the mapping of the currently selected class. We use a JTable in order to display
// the class details as a grid of field mappings.
class MappingEditorPanel extends JPanel implements ActionListener, FocusListener, ListSelectionListener
{
    static final Color  BLACK_TEXT = Color.black;
    static final Color  gridColor = new Color(186, 216, 246);
    static final Color  headerColor = new Color(194, 228, 248);
    static final Color  buttonColor = new Color(15398138);
    static final Color  titleColor = new Color(2073599);
    static final Color  borderColor = new Color(4569595);
        
    ClassNode        classNode = null; // the current class being edited
    /**
     * Shared with MappingTableModel, so entries written here and by the table land in the same
     * map.
     */
    Hashtable        mappings = null; // all mappings for all classes
    /**
     * Owned by the caller; valueChanged writes text and an icon to it.
     */
    JLabel           statusLabel = null; // the label that shows status messages
    JTable           fieldTable = null;
    MappingTableModel tableModel = null;
    /**
     * Kept so setEnabled can recolour the header, which is drawn by this renderer rather than by a
     * live component.
     */
    TableHeaderRenderer headerRenderer = null;
    JScrollPane       tableScroll;
    JLabel           classLabel = null;
    JPanel           classPanel = null;
    /**
     * Only one of the two toolbars is inside classPanel at a time; setCurrentClassNode swaps them.
     */
    JToolBar         globalToolBar =  null;
    JButton          addButton = null;
    JButton          removeButton = null;
    JToolBar         localToolBar = null;
    JCheckBox        mappedCheck = null;
    JTextField       nameField = null;
    JLabel           checkLabel = null;
    
    /**
     * Suffix for names made by the add button; it is never reset, so successive adds produce the
     * suffixes 1, 2, 3 and so on.
     */
    int              mappingCount = 0;
    /**
     * Shown in the status label beside a field that carries a global mapping.
     */
    ImageIcon        editIcon = new ImageIcon(getClass().getResource(decodeString("")));         
    
    /**
     * Builds both toolbars but attaches neither one; the first setCurrentClassNode call chooses
     * which appears.
     */
    MappingEditorPanel(Hashtable mappings, JLabel statusLabel)
    {
        this.mappings = mappings;
        this.statusLabel = statusLabel;
        setLayout(new BorderLayout());
        
        globalToolBar = new JToolBar();
        globalToolBar.setFloatable(false);
        addButton = new JButton(decodeString(""), new ImageIcon(getClass().getResource(decodeString(""))));
        removeButton = new JButton(decodeString(""), new ImageIcon(getClass().getResource(decodeString(""))));
        globalToolBar.add(addButton);
        globalToolBar.add(removeButton);
        // The panel listens to every source itself, and actionPerformed tells them apart with
        // getSource.
        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        // A border width of 1 with no border colour gives a one-pixel empty border, and the margin
        // adds one more pixel of inset.
        styleButton(addButton, null, buttonColor, 1, null, 1);
        styleButton(removeButton, null, buttonColor, 1, null, 1);

        styleComponent(globalToolBar, null, buttonColor, 2, null);
    
        // local toolbar
        localToolBar = new JToolBar();
        localToolBar.setFloatable(false);
        nameField = new JTextField();

        mappedCheck = new JCheckBox(decodeString(""));
        checkLabel = new JLabel(decodeString(""));
        styleComponent(localToolBar, null, buttonColor, 2, null);
        styleComponent(mappedCheck, null, buttonColor, 2, null);
        styleComponent(checkLabel, null, null, -1, null);
        styleComponent(nameField, null, null, 1, headerColor);
            
        localToolBar.add(mappedCheck);
        localToolBar.addSeparator();
        localToolBar.add(checkLabel);
        localToolBar.add(nameField);
        // Enter commits the name through actionPerformed, and the focus listener commits it when
        // the user leaves the field, so both paths call renameCurrentClass.
        nameField.addActionListener(this);
        nameField.addFocusListener(this);
        mappedCheck.addActionListener(this);
        
        // main table
        tableModel = new MappingTableModel(mappings);
        fieldTable = new JTable(tableModel);
        
        fieldTable.setShowHorizontalLines(true);
        fieldTable.setShowVerticalLines(false);
        fieldTable.setGridColor(gridColor);
        // Single selection lets the remove button and valueChanged work from getSelectedRow alone.
        fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        styleComponent(fieldTable, null, Color.white, -1, null);
        fieldTable.getSelectionModel().addListSelectionListener(this);
        
        // the table header
        styleComponent(fieldTable.getTableHeader(), null, headerColor, -1, null);
        headerRenderer = new TableHeaderRenderer(headerColor);
        fieldTable.getTableHeader().setDefaultRenderer(headerRenderer);
        
        // set the first column up
        fieldTable.getColumnModel().getColumn(0).setMinWidth(1);
        fieldTable.getColumnModel().getColumn(0).setPreferredWidth(35);

        styleComponent(this, null, Color.white, -1, null);      
        
        tableScroll = new JScrollPane(fieldTable);
        // An always-visible scroll bar keeps the column widths steady as rows are added or
        // removed.
        tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        styleComponent(tableScroll, null, headerColor, 0, null);
        // Paints the space below the last row white to match the table.
        tableScroll.getViewport().setBackground(Color.white);
        add(tableScroll, decodeString(""));
        
        classLabel = new JLabel();
        styleComponent(classLabel, titleColor, Color.white, -1, null);
        // The title uses a 20 point font, while styleComponent gives other components 10 point.
        classLabel.setFont(new Font(decodeString(""), Font.PLAIN, 20));
        classLabel.setHorizontalTextPosition(JLabel.CENTER);
        classLabel.setHorizontalAlignment(JLabel.CENTER);
        
        classPanel = new JPanel(new BorderLayout());         
        styleComponent(classPanel, null, Color.white, 1, borderColor);     
        classPanel.add(classLabel, decodeString(""));
                
        add(classPanel, decodeString(""));
    }
    
    /**
     * Null colours leave the current ones in place and the font is always set to 10 point plain. A
     * width of -1 removes the border; otherwise the border is empty when no colour is given and a
     * line of that width when one is. For example, nameField with width 1 and headerColor gets a
     * one-pixel headerColor line.
     */
    private void styleComponent(JComponent comp, Color fgColor, Color bgColor, int borderWidth, Color borderColor)
    {
        if (fgColor!=null)
          comp.setForeground(fgColor);
        if (bgColor!=null)
          comp.setBackground(bgColor);
        comp.setFont(new Font(decodeString(""), Font.PLAIN, 10));
        if (borderWidth == -1)
          comp.setBorder(null);
        else if (borderColor == null)
          comp.setBorder(BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth));
        else
          comp.setBorder(BorderFactory.createLineBorder(borderColor, borderWidth));        
    }
            
    /**
     * Behaves like styleComponent with a margin added on all sides; a width of -1 also stops the
     * button painting its border.
     */
    private void styleButton(AbstractButton comp, Color fgColor, Color bgColor, int borderWidth, Color borderColor, int margin)
    {
        styleComponent(comp, fgColor, bgColor, borderWidth, borderColor);        
        comp.setMargin(new Insets(margin, margin, margin, margin));
        if (borderWidth == -1)
          comp.setBorderPainted(false);
    }
    
    /**
     * Stops any running cell edit first, so the pending value is written through setValueAt while
     * the model still holds the node it was typed against.
     */
    public void setCurrentClassNode(ClassNode node)
    {
        if (fieldTable.getCellEditor() != null)
          fieldTable.getCellEditor().stopCellEditing();

        // Clearing the selection fires valueChanged with no row selected, which empties the status
        // label before the rows change.
        fieldTable.getSelectionModel().clearSelection();
        this.classNode = node;
        tableModel.setCurrentClassNode(node);    
        classLabel.setText(classNode.getFullClassname());
      
        // Adds the toolbar for this node kind and removes the other one, so the top slot holds
        // exactly one toolbar.
        classPanel.add(classNode.isGlobalMapping() ? globalToolBar : localToolBar, decodeString(""));
        classPanel.remove(classNode.isGlobalMapping() ? localToolBar : globalToolBar);
        globalToolBar.setVisible(classNode.isGlobalMapping());
        localToolBar.setVisible(!classNode.isGlobalMapping());

        // local visual controls
        if (classNode.isClass())
        {
            // The class's entry has three states: no entry means the default COM name (checked),
            // an empty string means unmapped (unchecked), and any other text is a custom name
            // (checked).
            String mappedName = (String)mappings.get(node.getFullClassname());
            if (mappedName != null)
            {
                nameField.setText(mappedName);
                mappedCheck.setSelected(!mappedName.equals(""));
            }
            else
            {
                mappedCheck.setSelected(true);
                nameField.setText(classNode.getCOMName());
            }
            
            // With no entry, mappedName is null and the test gives true, so a class with no entry
            // stays editable.
            setEnabled(!"".equals(mappedName));
        }
              
        repaint();
   
    }
           
    /**
     * Checking the box removes the class's entry, which returns it to the default COM name;
     * unchecking stores an empty string, which marks the class unmapped and disables the editor.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == mappedCheck)
        {
            this.setEnabled(mappedCheck.isSelected());
            if (mappedCheck.isSelected())
            {
                mappings.remove(classNode.getFullClassname());
                nameField.setText(classNode.getCOMName());
            }
            else
              mappings.put(classNode.getFullClassname(), "");            
        }
       
        // global toolbar stuff
        if (e.getSource() == addButton)
        { 
            // Incremented before use, so the first mapping added gets suffix 1.
            mappingCount++;
            tableModel.addGlobalMapping(decodeString("") + mappingCount, 
                                        decodeString("") + mappingCount);
            // Scrolls toward the lower part of the table so the new row comes into view.
            fieldTable.scrollRectToVisible(new Rectangle((int)fieldTable.getVisibleRect().getWidth(), 
                              (int)fieldTable.getVisibleRect().getHeight(), 0, fieldTable.getHeight()));
        }
        if (e.getSource() == removeButton)
        {
            // Does nothing when no row is selected.
            if (fieldTable.getSelectedRow() == -1)
              return;
            
            // The global mapping is removed by the name shown in the name column of the selected
            // row.
            tableModel.removeGlobalMapping((String)tableModel.getValueAt(fieldTable.getSelectedRow(), MappingTableModel.COL_NAME));
        }
        
        // local toolbar stuff
        if (e.getSource() == nameField)
          renameCurrentClass(nameField.getText());
        
        
    }
    
    /**
     * Overridden without calling super, so the panel's own enabled flag is unchanged. Only the
     * table, its header colour, the name field and the check label change; mappedCheck is left
     * enabled so the user can turn mapping back on.
     */
    public void setEnabled(boolean enabled)
    {
        if (enabled)
        {
            fieldTable.setEnabled(true);
            fieldTable.setForeground(BLACK_TEXT);
            fieldTable.setGridColor(gridColor);
            // The renderer is only a painting template, so the header must be repainted to show
            // the new colour.
            headerRenderer.setBackground(headerColor);
            fieldTable.getTableHeader().repaint();
            nameField.setEnabled(true);
      
            checkLabel.setForeground(Color.black);
        }
        else
        {
            nameField.setEnabled(false);
            fieldTable.setEnabled(false);
            fieldTable.setForeground(Color.lightGray);
            fieldTable.setGridColor(Color.lightGray);
    
            headerRenderer.setBackground(Color.lightGray);
            checkLabel.setForeground(Color.lightGray);
            fieldTable.getTableHeader().repaint();
        }
    
    }  
    
    /**
     * The old entry is always removed first; a new one is stored only when the name differs from
     * the default COM name. Typing the default name back therefore leaves no entry, which is the
     * same state as a checked box.
     */
    private void renameCurrentClass(String newName)
    {
        String name = classNode.getFullClassname();
        mappings.remove(name);
        if(!newName.equals(classNode.getCOMName()))
           mappings.put(name, newName);  
    }
    
    public void focusLost(FocusEvent e)
    {
        if (e.getSource() == nameField)
          renameCurrentClass(nameField.getText());
    }
    
    public void focusGained(FocusEvent e) { }
    
    /**
     * A status message appears only when the selected row's field has a global mapping and the
     * node being edited is not the global mapping node itself; every other case clears the label.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        if (fieldTable.getSelectedRow() != -1 && tableModel.getGlobalMapping(fieldTable.getSelectedRow()) != null
                     && !tableModel.getCurrentNode().isGlobalMapping())
        {
            String name = tableModel.getCurrentNode().getFieldName(fieldTable.getSelectedRow());
            // Drops the parameter list, so "foo(int)" becomes "foo".
            if (name.indexOf('(')!=-1)
              name = name.substring(0, name.indexOf('('));
            statusLabel.setText(decodeString("") + name + decodeString(""));
            statusLabel.setIcon(editIcon); 

        }
        else
        {
            statusLabel.setText("");  
            statusLabel.setIcon(null);  
        }
    }

    // Decodes an XOR-obfuscated string.
    static private String decodeString(String str)
    {
        // Each character is XORed with one of five keys picked by its index mod 5; applying the
        // method twice returns the input.
        char[] ch = str.toCharArray();
        int nKey = 52;
        int l = ch.length;
        for(int i=0;i<l;i++)
        {
            switch(i%5)
            {
                case 0:
                    nKey = 0x34;
                    break;
                case 1:
                    nKey = 0x23;
                    break;
                case 2:
                    nKey = 0x7c;
                    break;
                case 3:
                    nKey = 0x7f;
                    break;
                case 4:
                    nKey = 0x51;
                    break;
            }
            ch[i] = (char)(ch[i] ^ nKey);
        }
        return new String(ch);
    }

   

}
