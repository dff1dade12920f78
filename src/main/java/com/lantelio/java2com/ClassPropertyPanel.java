/*
 * Lays out the names editor as a split pane, with the class tree on the left and a
 * MappingEditorPanel on the right. Both work on one table, so edits reach the caller only when it
 * reads getNameMappings. The tree starts with the global-names node, addClass appends one node per
 * analysed class, and each selection hands the chosen node to the editor panel.
 */
package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The names editor's body: the tree of analysed classes beside the editor of
 * the selected one. It edits a copy of the rename table.
 */
class ClassPropertyPanel extends JPanel implements TreeSelectionListener {
    Hashtable mappings;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(Messages.EXISTING_CLASSES_INTERFACES);
    DefaultTreeModel treeModel = new DefaultTreeModel(root);
    JTree classTree;
    MappingEditorPanel editorPanel;

    ClassPropertyPanel(Hashtable nameMappings, JLabel statusLabel) {
        super(new BorderLayout());
        mappings = new Hashtable(nameMappings);
        editorPanel = new MappingEditorPanel(mappings, statusLabel);
        // The global node is added straight to root before the tree exists, so it stays the first
        // row; later classes go through the model so the tree is told of them.
        root.add(new ClassNode(null, mappings));
        classTree = new JTree(treeModel);
        // With the root hidden, its children show as the top-level rows.
        classTree.setRootVisible(false);
        classTree.setCellRenderer(new ClassTreeCellRenderer());
        classTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        classTree.addTreeSelectionListener(this);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(classTree), editorPanel), BorderLayout.CENTER);
    }

    void addClass(ComWrapperGenerator classInfo) {
        // Inserting at the current child count appends the node and fires the model's insertion
        // event, so the tree shows it at once.
        treeModel.insertNodeInto(new ClassNode(classInfo, mappings), root, root.getChildCount());
    }

    Map getNameMappings() {
        return mappings;
    }

    public void valueChanged(TreeSelectionEvent e) {
        Object node = classTree.getLastSelectedPathComponent();
        // Selecting nothing leaves the editor on its last node; repaint then redraws every row,
        // not only the two whose selection changed.
        if (node instanceof ClassNode)
            editorPanel.setCurrentClassNode((ClassNode)node);
        classTree.repaint();
    }
}
