package com.lantelio.java2com;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dialog used to specify item name mappings
 */
class NameMappingDialog extends Dialog implements ItemListener,
		ActionListener, TextListener {

	private Choice classChoice = new Choice();
	private Choice memberChoice = new Choice();
	private TextField memberField = new TextField();
	Panel memberPanel = new Panel();
	private TextField comNameField = new TextField();
	private List mappingList = new List(15);
	private Button addClassButton = new Button(Messages.ADD_CLASS_NAME_MAP);
	private Button addMemberButton = new Button(Messages.ADD_MEMBER_NAME_MAP);
	private Button removeButton = new Button(Messages.REMOVE_SELECTED);
	private Button closeButton = new Button(Messages.CLOSE);
	private Button cancelButton = new Button(Messages.CANCEL);
	private Hashtable classInfos;
	private Hashtable nameMappings;
	private Vector members;

	NameMappingDialog(Frame parent, Hashtable classInfos, Hashtable nameMap) {
		super(parent, true);
		setTitle(Messages.NAMES_DIALOG_TITLE);
		this.classInfos = classInfos;
		this.nameMappings = nameMap;

		// Initialize the layout
		GridBagConstraints grid = new GridBagConstraints();
		grid.fill = GridBagConstraints.BOTH;
		grid.gridwidth = GridBagConstraints.REMAINDER;
		grid.weightx = 1.0;
		GridBagLayout gridBag = new GridBagLayout();
		setLayout(gridBag);

		// Add the class chooser
		Panel classPanel = new Panel(new BorderLayout());
		classPanel.add(new Label(Messages.JAVA_CLASS_INTERFACE),
				decryptString(""));
		classPanel.add(classChoice, decryptString(""));
		gridBag.setConstraints(classPanel, grid);
		add(classPanel);

		// Add the member chooser
		Panel memberChooser = new Panel(new BorderLayout());
		memberChooser.add(new Label(Messages.MEMBER),
				decryptString(""));
		memberPanel.setLayout(new CardLayout());
		memberPanel.add(decryptString(""), memberField);
		memberPanel.add(decryptString(""), memberChoice);
		memberChooser.add(memberPanel, decryptString(""));
		gridBag.setConstraints(memberChooser, grid);
		add(memberChooser);

		// Add the COM name chooser
		Panel comNamePanel = new Panel(new BorderLayout());
		comNamePanel.add(new Label(Messages.COM_NAME),
				decryptString(""));
		comNamePanel.add(comNameField, decryptString(""));
		gridBag.setConstraints(comNamePanel, grid);
		add(comNamePanel);

		// Add the map buttons
		Panel buttonPanel = new Panel(new FlowLayout());
		buttonPanel.add(addClassButton);
		buttonPanel.add(addMemberButton);
		gridBag.setConstraints(buttonPanel, grid);
		add(buttonPanel);

		// Add the existing mappings
		Label mappingsLabel = new Label(Messages.EXISTING_NAME_CHANGES);
		gridBag.setConstraints(mappingsLabel, grid);
		add(mappingsLabel);
		gridBag.setConstraints(mappingList, grid);
		add(mappingList);

		// Add the dialog buttons
		buttonPanel = new Panel(new FlowLayout());
		buttonPanel.add(removeButton);
		buttonPanel.add(closeButton);
		buttonPanel.add(cancelButton);
		gridBag.setConstraints(buttonPanel, grid);
		add(buttonPanel);

		// Initialize the class names
		classChoice.add("");
		Enumeration classes = classInfos.keys();
		while (classes.hasMoreElements())
			insertClassChoice(((Class)classes.nextElement()).getName());

		// Add the current list of mapped names
		classes = nameMap.keys();
		while (classes.hasMoreElements()) {
			String qualname = "" + classes.nextElement();
			String name;
			if (qualname.indexOf(" ") != -1)
				name = qualname;
			else
				name = decryptString("") + qualname;
			name += decryptString("") + nameMap.get(qualname);
			addMappingItem(name + "");
		}

		// Add the event handlers
		classChoice.addItemListener(this);
		memberChoice.addItemListener(this);
		mappingList.addItemListener(this);
		addClassButton.addActionListener(this);
		addMemberButton.addActionListener(this);
		removeButton.addActionListener(this);
		closeButton.addActionListener(this);
		cancelButton.addActionListener(this);
		comNameField.addTextListener(this);
		memberField.addTextListener(this);

		// Set the initial button enableds
		addClassButton.setEnabled(false);
		addMemberButton.setEnabled(false);
		removeButton.setEnabled(false);

		// Size the dialog
		pack();
	}

	/**
	 * Method called when the text in one of the text fields changes.  This
	 * enables the add buttons when the entered names are valid.
	 */
	public void textValueChanged(TextEvent e) {
		boolean valid = isComNameValid();
		if (classChoice.getSelectedItem().equals("")) {
			addClassButton.setEnabled(false);
			addMemberButton.setEnabled(isMemberNameValid() && valid);
		}
		else {
			addClassButton.setEnabled(valid);
			addMemberButton.setEnabled(valid);
		}
	}

	/**
	 * Check to see if the member name field is not empty and its characters
	 * are all valid characters for a method name
	 */
	private boolean isMemberNameValid() {
		char[] name = memberField.getText().trim().toCharArray();
		boolean valid = name.length != 0;
		for (int i = 0; valid; i++) {
			if (i >= name.length)
				break;
			valid = Character.isJavaIdentifierPart(name[i]);
		}
		return valid;
	}

	/**
	 * Check to see if the character in the COM name field are all valid
	 * characters for a method name
	 */
	private boolean isComNameValid() {
		char[] name = comNameField.getText().trim().toCharArray();
		boolean valid = true;
		for (int i = 0; valid; i++) {
			if (i >= name.length)
				break;
			valid = Character.isJavaIdentifierPart(name[i]);
		}
		return valid;
	}

	/**
	 * Insert a class name into the class choice box, keeping it sorted
	 */
	void insertClassChoice(String className) {
		int count = classChoice.getItemCount();
		int i = 0;
		for (; i < count; i++)
			if (className.compareTo(classChoice.getItem(i)) < 0) {
				classChoice.insert(className, i);
				return;
			}
		classChoice.add(className);
	}

	/**
	 * Insert a mapping name into the mapping list, keeping it sorted, and
	 * return its index
	 */
	int addMappingItem(String mapName) {
		int count = mappingList.getItemCount();
		int i = 0;
		for (; i < count; i++)
			if (mapName.compareTo(mappingList.getItem(i)) < 0) {
				mappingList.addItem(mapName, i);
				return i;
			}
		mappingList.add(mapName);
		return mappingList.getItemCount() - 1;
	}

	/**
	 * Method called when one of the buttons is pressed
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == closeButton) {
			nameMappings.clear(); // Clear out the hashtable we're using
			String[] mappings = mappingList.getItems();
			for (int i = 0; i < mappings.length; i++) {
				String key = mappings[i].substring(0,
						mappings[i].indexOf(decryptString("")));
				if (key.startsWith(decryptString("")))
					key = key.substring(2);
				String value = mappings[i]
						.substring(mappings[i].indexOf(decryptString(""))
								+ 3);
				value = value.substring(0, value.length() - 1);
				nameMappings.put(key, value);
			}
			dispose();
		} else if (e.getSource() == cancelButton) {
			dispose();
		} else if (e.getSource() == addClassButton) {
			String className = classChoice.getSelectedItem();
			try {
				Class cl = GenNetClassLoader.getClassForName(className);
				String mapName = cl + "";
				String[] mappings = mappingList.getItems();
				for (int i = 0; i < mappings.length; i++) {
					if (mappings[i].startsWith(mapName
							+ decryptString(""))) {
						mappingList.remove(i);
						break;
					}
				}
				int index = addMappingItem(mapName
						+ decryptString("")
						+ comNameField.getText().trim() + "");
				mappingList.select(index);
				removeButton.setEnabled(true);
			} catch (ClassNotFoundException ex) {
			}
		} else if (e.getSource() == addMemberButton) {
			// First construct the item name
			String name;
			if (classChoice.getSelectedItem().equals("")) {
				name = decryptString("")
						+ memberField.getText();
			} else {
				name = members.elementAt(memberChoice.getSelectedIndex()) + "";
			}
			name += decryptString("");

			// Check for matches and replace if necessary
			String[] mappings = mappingList.getItems();
			for (int i = 0; i < mappings.length; i++) {
				if (mappings[i].startsWith(name)) {
					mappingList.remove(i);
					break;
				}
			}
			int index = addMappingItem(name + "" + comNameField.getText().trim()
					+ "");
			mappingList.select(index);
			removeButton.setEnabled(true);
		} else if (e.getSource() == removeButton) {
			int index = mappingList.getSelectedIndex();
			mappingList.remove(index);
			if (index >= mappingList.getItemCount())
				index = mappingList.getItemCount() - 1;
			if (index >= 0)
				mappingList.select(index);
			else
				removeButton.setEnabled(false);
		}
	}

	/**
	 * Method called when an item is selected
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == classChoice) {
			comNameField.setText("");
			memberChoice.removeAll();
			members = null;
			String className = classChoice.getSelectedItem();
			if (className.equals("")) {
				((CardLayout)memberPanel.getLayout()).show(
						memberPanel, decryptString(""));
				addClassButton.setEnabled(false);
				return;
			}
			addClassButton.setEnabled(true);
			((CardLayout)memberPanel.getLayout()).show(
					memberPanel, decryptString(""));
			try {
				ComWrapperGenerator classInfo = (ComWrapperGenerator)classInfos.get(
					GenNetClassLoader.getClassForName(className));
				// First add all the methods for the class
				members = new Vector();
				Enumeration methodEnum = classInfo.getMethods().elements();
				while (methodEnum.hasMoreElements()) {
					Method method = (Method)methodEnum.nextElement();
	
					// Get a signature
					String sig = method + "";
					sig = sig.substring(sig.indexOf(""));
					sig = sig.substring(0, sig.indexOf("") + 1);
	
					// Add the method name with its signature
					memberChoice.add(method.getName() + sig);
	
					// Remember the method
					members.addElement(method);
				}
	
				// Now add all the fields
				Enumeration fieldEnum = classInfo.getFields().elements();
				while (fieldEnum.hasMoreElements()) {
					Field field = (Field)fieldEnum.nextElement();
					memberChoice.add(field.getName());
					members.addElement(field);
				}
			} catch (ClassNotFoundException ex) {
			}
			addClassButton.setEnabled(true);
		} else if (e.getSource() == memberChoice) {
			comNameField.setText("");
		} else if (e.getSource() == mappingList) {
			removeButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
		}
	}

	private static String decryptString(String encrypted) {
		char[] temp = encrypted.toCharArray();
		for (int i = 0, n = temp.length; i < n; i++) {
			int mask;
			switch (i % 5) {
				case 0 :
					mask = 35;
					break;
				case 1 :
					mask = 64;
					break;
				case 2 :
					mask = 28;
					break;
				case 3 :
					mask = 118;
					break;
				default :
					mask = 104;
					break;
			}
			temp[i] = (char)(temp[i] ^ mask);
		}
		return new String(temp);
	}
}
