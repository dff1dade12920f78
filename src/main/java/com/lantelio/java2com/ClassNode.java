/*
 * Builds the names editor's tree node for one analysed class or, when no class is given, for the
 * global renames, over a rename table that every node shares with the editor. The fields vector
 * holds Method and Field objects for a class and plain strings for the global node. The
 * index-based getters read it in the order the editor lists its rows, and addField, removeField
 * and updateFieldName keep the strings in step as names are edited.
 */
package com.lantelio.java2com;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class of the names editor's tree with its methods and fields, or, with no
 * class, the global name changes (the keys of the rename table that hold no
 * space, as plain member names do).
 */
class ClassNode extends MappingTreeNode {
    private ComWrapperGenerator classInfo;
    private Hashtable mappings;
    private Vector fields = new Vector();

    ClassNode(ComWrapperGenerator classInfo, Hashtable mappings) {
        super(classInfo == null ? Messages.EXISTING_NAME_CHANGES : classInfo.wrappedClass.getName());
        this.classInfo = classInfo;
        this.mappings = mappings;
        // Only class nodes get a check box; the global node has none.
        checkable = classInfo != null;
        if (classInfo == null) {
            for (Enumeration e = mappings.keys(); e.hasMoreElements();) {
                // Concatenating with "" turns a key of any type into text; keys holding a space
                // are skipped, so only plain names reach the global list.
                String key = e.nextElement() + "";
                if (key.indexOf(' ') == -1)
                    fields.addElement(key);
            }
        } else {
            fields.addAll(classInfo.getMethods());
            fields.addAll(classInfo.getFields());
        }
    }

    String getFullClassname() {
        // A class node is keyed in the table by Class.toString(), for example "class a.B" or
        // "interface a.B", not by the bare class name.
        return isGlobalMapping() ? toString() : classInfo.wrappedClass + "";
    }

    boolean isGlobalMapping() {
        return classInfo == null;
    }

    boolean isClass() {
        return classInfo != null;
    }

    String getCOMName() {
        String name = classInfo.getIdlClassName();
        return name != null ? name : classInfo.getIdlInterfaceName();
    }

    String getFieldName(int index) {
        Object field = fields.elementAt(index);
        if (field instanceof String)
            return (String)field;
        String signature = field + "";
        if (field instanceof Method)
            return ((Method)field).getName() + signature.substring(signature.indexOf('('), signature.indexOf(')') + 1);
        return ((java.lang.reflect.Field)field).getName();
    }

    String getFieldSignature(int index) {
        // A member's key in the table is its full toString text, which differs from the display
        // name given by getFieldName.
        return fields.elementAt(index) + "";
    }

    int getFieldCount() {
        return fields.size();
    }

    void addField(String name) {
        fields.addElement(name);
    }

    void removeField(String name) {
        fields.removeElement(name);
    }

    void updateFieldName(String oldName, String newName) {
        fields.setElementAt(newName, fields.indexOf(oldName));
    }

    boolean isSelected() {
        // A class counts as selected unless the table maps it to the empty string, so a class with
        // no entry at all is selected.
        return !"".equals(mappings.get(getFullClassname()));
    }

    boolean isDirty() {
        boolean dirty = mappings.get(getFullClassname()) != null;
        // Stops at the first member that has an entry; a node with no entries, or with no members,
        // is not dirty.
        for (int i = 0; !dirty && i < fields.size(); i++)
            dirty = mappings.get(getFieldSignature(i)) != null;
        return dirty;
    }
}
