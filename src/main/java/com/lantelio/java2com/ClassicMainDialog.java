package com.lantelio.java2com;

import java.util.Hashtable;

/** The older AWT dialog: the same jobs, with NameMappingDialog as its names editor. */
class ClassicMainDialog extends MainDialog {
    public static void main(String[] args) {
        new ClassicMainDialog().setVisible(true);
    }

    void editNames(Hashtable classInfos) {
        new NameMappingDialog(this, classInfos, renames).setVisible(true);
    }
}
