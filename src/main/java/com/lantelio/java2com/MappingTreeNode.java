package com.lantelio.java2com;

import javax.swing.tree.DefaultMutableTreeNode;

/** A node of the names editor's tree; checkable nodes are drawn with a check box. */
abstract class MappingTreeNode extends DefaultMutableTreeNode {
    public boolean checkable;

    MappingTreeNode(Object userObject) {
        super(userObject);
    }

    abstract boolean isSelected();

    abstract boolean isDirty();
}
