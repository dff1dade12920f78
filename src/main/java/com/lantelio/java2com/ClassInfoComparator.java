package com.lantelio.java2com;

import java.util.Comparator;

/** Orders the analysed classes of the names editor by class name. */
class ClassInfoComparator implements Comparator {
    private MappingEditorDialog dialog;

    ClassInfoComparator(MappingEditorDialog dialog) {
        this.dialog = dialog;
    }

    public int compare(Object a, Object b) {
        return ((ComWrapperGenerator)a).wrappedClass.getName().compareTo(
                ((ComWrapperGenerator)b).wrappedClass.getName());
    }
}
