/*
 * Renders rows of a JTree. A MappingTreeNode whose checkable flag is set is drawn as a panel
 * holding a DirtyCheckBox and a JLabel, filled from the node's selected state, dirty state and
 * text. Any other value goes to a shared DefaultTreeCellRenderer. The panel has no layout manager,
 * so getPreferredSize and doLayout must agree on the geometry: the check box sits at the left, the
 * label sits right after it, and the shorter of the two is centred vertically. One panel instance
 * is returned for every checkable row, so each call must overwrite everything it shows.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

// This custom tree cell renderer draws checkable mapping nodes as a check box with a label,
// reflecting the selected and dirty state of the node. Other nodes use the default renderer.
class ClassTreeCellRenderer extends JPanel implements TreeCellRenderer
{                                    
    /**
     * Mirrors the node's selected and dirty flags for the row being drawn.
     */
    protected DirtyCheckBox      check;
    protected JLabel             label;
    /**
     * Loaded once in the constructor and reused as the icon for every checkable leaf.
     */
    protected ImageIcon          classIcon = null;
    /**
     * Handles every value that is not a checkable MappingTreeNode, including MappingTreeNodes
     * whose checkable flag is false.
     */
    DefaultTreeCellRenderer      renderer = new DefaultTreeCellRenderer();
    
    public ClassTreeCellRenderer() 
    {      
        // With no layout manager, the two children get their positions only from doLayout below.
        setLayout(null);
        
        add(check = new DirtyCheckBox());
        label = new JLabel();
        add(label);
  
        check.setBackground(UIManager.getColor(decodeString("")));
                
        classIcon = new ImageIcon(getClass().getResource(decodeString("")));
    }
    
    public Component getTreeCellRendererComponent(JTree tree, Object value, 
                      boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) 
    { 
        // Only this branch returns the panel; state set here would leak into later rows if any
        // field were left unset.
        if (value instanceof MappingTreeNode && ((MappingTreeNode)value).checkable)
        {
            MappingTreeNode node = (MappingTreeNode)value;
 
            // Greys the panel out when the whole tree is disabled.
            setEnabled(tree.isEnabled());
                         
            check.setSelected(node.isSelected());
            check.setDirty(node.isDirty());
           
            // Uses the tree's own text conversion so checkable rows show the same text the default
            // renderer would.
            String stringValue = tree.convertValueToText(node, selected, 
                                            expanded, leaf, row, hasFocus);
            label.setFont(tree.getFont());
            label.setText(stringValue);
                        
            // Leaves get the class icon, while inner nodes get the look-and-feel open or closed
            // icon depending on the expanded flag.
            if (leaf) 
            {
                label.setIcon(classIcon);                  
            }
            else if (expanded)      label.setIcon(UIManager.getIcon(decodeString("")));
            else           label.setIcon(UIManager.getIcon(decodeString("")));

            return this;
        }

        return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus); 
    }
    
    /**
     * Width is the sum and height is the taller child; a 20x18 check box and an 80x16 label give
     * 100x18.
     */
    public Dimension getPreferredSize() 
    {
        Dimension checkSize = check.getPreferredSize();
        Dimension labelSize = label.getPreferredSize();
        return new Dimension(checkSize.width + labelSize.width , 
              (checkSize.height < labelSize.height) ? labelSize.height : checkSize.height);
    }

    /**
     * Centres the shorter child in the taller one's height; with a check box 20 high and a label
     * 16 high, labelY = (20-16)/2 = 2 and checkY stays 0.
     */
    public void doLayout() 
    {
        Dimension checkSize = check.getPreferredSize();
        Dimension labelSize = label.getPreferredSize();
        int checkY = 0;
        int labelY = 0;
        if (checkSize.height < labelSize.height) 
        {
            checkY = (labelSize.height - checkSize.height)/2;
        } 
        else 
        {
            labelY = (checkSize.height - labelSize.height)/2;
        }
        
        check.setLocation(0, checkY);
        check.setBounds(0, checkY, checkSize.width, checkSize.height);
        
        label.setLocation(checkSize.width, labelY);
        label.setBounds(checkSize.width, labelY, labelSize.width, labelSize.height);
    }


    /**
     * Colours supplied by the look and feel (ColorUIResource) become null, so the panel falls back
     * to its parent's background; plain Color values are applied as given.
     */
    public void setBackground(Color color) 
    {
        if (color instanceof ColorUIResource)
          color = null;
        super.setBackground(color);
    }

    // Decodes an XOR-obfuscated string.
    static private String decodeString(String str)
    {
        // Each character is XORed with one of five keys picked by its index mod 5, so index 5
        // reuses the key of index 0; running the result through again gives back the input.
        char[] ch = str.toCharArray();
        // Overwritten on the first pass, because every index mod 5 hits one of the cases.
        int nKey = 54;
        int l = ch.length;
        for(int i=0;i<l;i++)
        {
            switch(i%5)
            {
                case 0:
                    nKey = 0x36;
                    break;
                case 1:
                    nKey = 0x4;
                    break;
                case 2:
                    nKey = 0x2e;
                    break;
                case 3:
                    nKey = 0x2d;
                    break;
                case 4:
                    nKey = 0x3a;
                    break;
            }
            ch[i] = (char)(ch[i] ^ nKey);
        }
        return new String(ch);
    }
  

                                
}
