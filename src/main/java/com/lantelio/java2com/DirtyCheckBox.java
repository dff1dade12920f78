package com.lantelio.java2com;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

/** The check box of a tree node; a node with changed names shows a border. */
class DirtyCheckBox extends JCheckBox {
    DirtyCheckBox() {
        setBorder(BorderFactory.createLineBorder(MappingEditorPanel.borderColor));
    }

    void setDirty(boolean dirty) {
        setBorderPainted(dirty);
    }
}
