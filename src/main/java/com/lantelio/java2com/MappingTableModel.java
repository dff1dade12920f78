/*
 * Supplies rows to the mapping table from the current ClassNode's fields and fills cells from the
 * shared mappings Hashtable. Field signatures are keys for per-field mappings, and bare field
 * names (the text before '(') are keys for global mappings; a global entry takes precedence over a
 * per-field one. For either key, no entry means the default mapping, an empty string means the
 * field is excluded, and other text is the mapped name. getRowCount tolerates a null node, but the
 * other cell methods dereference currentNode, so setCurrentClassNode must run before rows exist.
 */
package com.lantelio.java2com;

import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

// Table model used for mapping the fields (properties) of the current class
class MappingTableModel extends DefaultTableModel
{
    /**
     * Column indices; they must match the order in getColumnName and the count of 4 in
     * getColumnCount.
     */
    static final int      COL_ENABLED = 0;
    static final int      COL_NAME = 1;
    static final int   COL_MAPPING = 2;
    static final int   COL_ICON = 3;
    
    /**
     * Built once when the class initialises, using the cached iconResourceClass to locate the
     * image resource.
     */
    static final ImageIcon mappedIcon =  new ImageIcon((MappingTableModel.iconResourceClass == null
            ? (MappingTableModel.iconResourceClass = classForName(decodeString("")))
            : MappingTableModel.iconResourceClass).getResource(decodeString("")));    
    
    private ClassNode currentNode; // the node under edit
    private Hashtable  mappings = null; // all the mappings
    
    public ClassNode getCurrentNode()
    {
        return currentNode;    
    }
    
    /**
     * currentNode starts null, so the table shows zero rows until a node is set.
     */
    public MappingTableModel(Hashtable mappings)
    {
        this.mappings = mappings;
    }
    
    // create a new global mapping
    public void addGlobalMapping(String name, String value)
    {
        // Stores the value under the bare name, adds a row for it to the node, then redraws the
        // whole table.
        mappings.put(name, value);
        currentNode.addField(name);
        fireTableDataChanged();
    }
    
    // delete an existing global mapping
    public void removeGlobalMapping(String name)
    {
        // Removes both the map entry and the node's row, so neither is left behind.
        mappings.remove(name);
        currentNode.removeField(name);
        fireTableDataChanged();
    }
    
    public void setCurrentClassNode(ClassNode node)
    {
        this.currentNode = node;
        fireTableDataChanged();
    }
    
    public int getRowCount()
    {
        return currentNode == null ? 0 : currentNode.getFieldCount();
    }
    
    public int getColumnCount()
    {
        return 4;    
    }
    
    public String getColumnName(int index)
    {
        switch (index)
        {
            case COL_ENABLED : return decodeString("");
            case COL_NAME : return decodeString("");
            case COL_MAPPING : return decodeString("");
            case COL_ICON : return " ";
        }
        return null;
    }
    
    /**
     * JTable picks the renderer and editor for each column by its class, so these results decide
     * how the enabled and icon columns draw. The Class objects are looked up once and cached in
     * the static fields below.
     */
    public Class getColumnClass(int column)
    {
        if (column == COL_ENABLED )  return booleanClass ==null?(booleanClass = classForName(decodeString("")))
                : booleanClass;
        if (column == COL_ICON )  return iconClass ==null?(iconClass = classForName(decodeString("")))
                : iconClass;
        return stringClass ==null?(stringClass = classForName(decodeString("")))
                : stringClass;
    }
    
    /**
     * On the global mapping node, a row is editable in the enabled column, or in any column when
     * its entry is not an empty string. On other nodes, rows with a global entry are read-only.
     * For the remaining rows, the mapping cell is locked only when the resolved mapping is an
     * empty string, the enabled cell is always editable, and the name and icon cells never are.
     */
    public boolean isCellEditable(int row, int column)
    {
        if (currentNode.isGlobalMapping() ==true
                && (column == COL_ENABLED || !("".equals(getGlobalMapping(row)))))
            return true;
        
        // if this field has a global mapping it cannot be edited here
        if (getGlobalMapping(row)!=null)
            return false;
        
        if (column== COL_MAPPING)
        {
            if (resolveMapping(row) == null)
                return true;
            else if (resolveMapping(row).equals(""))	
                return false;
            else
                return true;
        }
        else if (column== COL_ENABLED)
            return true;
        else
            return false;
    }
    
    /**
     * Looks up the global entry first and falls back to the per-signature entry; the result is
     * null when neither exists.
     */
    private String resolveMapping(int row)
    {
        return (getGlobalMapping(row) != null) ? getGlobalMapping(row) : (String)mappings.get(currentNode.getFieldSignature(row));
    }
    
    /**
     * Caches filled on first use by getColumnClass and by the mappedIcon initialiser.
     */
    static Class booleanClass;
    static Class stringClass;
    static Class iconClass;
    static Class iconResourceClass;
    
    
    // return the value of the cell at row [row, column]
    public Object getValueAt(int row, int column)
    {
        if (column == COL_NAME)// return field name
        {
            return currentNode.getFieldName(row);
        }
        else if (column == COL_ICON) // return icon if mapped globally for this field
        {
            // The marker icon is shown only on ordinary class nodes, for fields that carry a
            // global mapping.
            if (getGlobalMapping(row) != null	&& !currentNode.isGlobalMapping())
                return mappedIcon;
            else
                return null;
        }
        
        // Per-field entries are keyed by the full signature, while global entries are keyed by the
        // bare name.
        String signature = currentNode.getFieldSignature(row);
        
        String explicitMapping = (String)mappings.get(signature);
        
        if (column == COL_MAPPING) // return String value
        {
            // A global entry is shown in preference to the field's own entry; with neither, the
            // cell is empty.
            if (getGlobalMapping(row) != null)
            {
                return getGlobalMapping(row);
            }
            else if (explicitMapping == null)
                return "";
            else
                return explicitMapping;
        }
        else if (column== COL_ENABLED) //return Boolean value
        {
            // The box is cleared only when the entry that applies is an empty string; a field with
            // no entry at all shows as checked.
            if (getGlobalMapping(row) != null)
                return new Boolean(!"".equals(this.getGlobalMapping(row)));
            if (explicitMapping !=null)
                return new Boolean(!"".equals(explicitMapping));
            else
                return new Boolean(true);
        }
        else
            return null;
    }
    
    // return the global mapping for this row (will be null if not mapped)
    public String getGlobalMapping(int row)
    {
        // Strips the parameter list, so "getName()" is looked up as "getName".
        String fieldName = currentNode.getFieldName(row);
        if (fieldName.indexOf('(')!=-1)
            fieldName = fieldName.substring(0, fieldName.indexOf('('));
        return (String)mappings.get(fieldName);
    }
    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if (columnIndex == COL_NAME)
        {
            // Renaming applies only to the global mapping node, where the row name is the map key.
            // The value moves from the old key to the new one before the node's field is renamed.
            if (currentNode.isGlobalMapping())
            {
                String signature = currentNode.getFieldName(rowIndex);
                String mappedName = (String)mappings.get(signature);
                String oldName = currentNode.getFieldName(rowIndex);
                if (mappedName != null) // trying to remap a global field?
                {
                    mappings.remove(oldName);
                    mappings.put(aValue, mappedName);
                }
                
                currentNode.updateFieldName(oldName, (String)aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
            }
        }
        else // mapping or checkbox column
        {
            String signature = currentNode.getFieldSignature(rowIndex);
            
            // A non-empty mapping is stored without its parameter list. An empty mapping string
            // falls through to the check below and returns without changing the entry.
            if (columnIndex == COL_MAPPING && !aValue.equals(""))
            {
                String s = (String)aValue;
                if (s.indexOf('(')!=-1)
                    s = s.substring(0, s.indexOf('('));
                mappings.put(signature, s);
                return;
            }
            else if (columnIndex != COL_ENABLED)
                return;
            
            // Checking the box removes the entry, restoring the default; unchecking stores an
            // empty string, which marks the field excluded.
            if (((Boolean)aValue).booleanValue())
            {
                mappings.remove(signature);
            }
            else
              mappings.put(signature, "");
        }
    }
    
    static Class classForName(String className)
    {
        try
        {
            // A missing class becomes a NoClassDefFoundError, so callers see an unchecked error
            // instead of a checked exception.
            return Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Decodes an XOR-obfuscated string.
    static private String decodeString(String str)
    {
        // Each character is XORed with one of five keys picked by its index mod 5; applying the
        // method twice returns the input.
        char[] ch = str.toCharArray();
        int nKey = 89;
        int l = ch.length;
        for(int i=0;i<l;i++)
        {
            switch(i%5)
            {
                case 0:
                    nKey = 0x59;
                    break;
                case 1:
                    nKey = 0x17;
                    break;
                case 2:
                    nKey = 0x5c;
                    break;
                case 3:
                    nKey = 0x66;
                    break;
                case 4:
                    nKey = 0x13;
                    break;
            }
            ch[i] = (char)(ch[i] ^ nKey);
        }
        return new String(ch);
    }

}
