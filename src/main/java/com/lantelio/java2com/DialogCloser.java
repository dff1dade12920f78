package com.lantelio.java2com;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Disposes the names editor when its window is closed. */
class DialogCloser extends WindowAdapter {
    private MappingEditorDialog dialog;

    DialogCloser(MappingEditorDialog dialog) {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {
        dialog.dispose();
    }
}
