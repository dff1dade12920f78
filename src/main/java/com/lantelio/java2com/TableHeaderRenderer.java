/*
 * Draws one header cell for every column of the mapping table. Each call stores the column index
 * and text, then returns the same panel for painting. doLayout centres the label in column 0 and
 * places it at the left edge in the other columns. paint draws a light grey divider 5 pixels
 * inside the right edge of every column except index 3, then the border and the label;
 * MappingEditorPanel changes the background through setBackground when it enables or disables the
 * table.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class TableHeaderRenderer extends JPanel implements TableCellRenderer
{
    /**
     * Set on each render call and read by doLayout to decide whether to centre the label.
     */
    int columnIndex = 0;
    JLabel         label = new JLabel();
    /**
     * Set on each render call and read by paint.
     */
    boolean showDivider = false;
    
    public TableHeaderRenderer(Color color)
    {
        add(label);
        
        label.setFont(new Font(decodeString(""), Font.BOLD, 12));
        setBackground(color);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // Index 3 is the last of the model's four columns, so it gets no divider.
        showDivider = column!=3;
        columnIndex = column;
        label.setText((String)value);
        return this;
    }
	
    public void doLayout()
    {
        int x = 0;
        if (columnIndex == 0)
        {
            // Centres the label; a 100-pixel cell with a 40-pixel label gives x = 50 - 20 = 30.
            x = (getWidth()/2) - (label.getPreferredSize().width/2);
        }
        label.setLocation(x, 0);
        label.setBounds(x, 0, label.getPreferredSize().width, label.getPreferredSize().height);
    }
    
    /**
     * The header height follows the label's font size.
     */
    public Dimension getPreferredSize()
    {
        return label.getPreferredSize();
    }
    
    public void paint(Graphics g)
    {
        // The divider is drawn before the border and label, and paintComponent is not called here.
        if 	(showDivider)
        {
            g.setColor(Color.lightGray);
            g.drawLine(getWidth()-5, 0, getWidth()-5, getHeight());
        }
        
        paintBorder(g);
        paintChildren(g);
        
    }
    
    // Decodes an XOR-obfuscated string.
    static private String decodeString(String str)
    {
        // Each character is XORed with one of five keys picked by its index mod 5; applying the
        // method twice returns the input.
        char[] ch = str.toCharArray();
        int nKey = 85;
        int l = ch.length;
        for(int i=0;i<l;i++)
        {
            switch(i%5)
            {
                case 0:
                    nKey = 0x55;
                    break;
                case 1:
                    nKey = 0x5c;
                    break;
                case 2:
                    nKey = 0x59;
                    break;
                case 3:
                    nKey = 0x7d;
                    break;
                case 4:
                    nKey = 0x54;
                    break;
            }
            ch[i] = (char)(ch[i] ^ nKey);
        }
        return new String(ch);
    }

    
    
    
}
