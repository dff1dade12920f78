/*
 * Entry point that either opens a dialog or reads an XML settings file, analyzes a set of Java
 * classes and writes a library description file, a class list file and per-class wrappers into an
 * output directory. analyzeClasses fills the static queue classesToAnalyze from a directory
 * listing, a zip archive or a delimited list of names, then drains it into classesAnalyzed, keyed
 * by Class with a ComWrapperGenerator as value. writeTypeLibrary runs that analysis first, sorts
 * the generators by class name and passes both open streams through them in fixed passes. Wrappers
 * are generated only after both streams are closed. The static fields typelibUuid, structClasses
 * and mapAll set in this class change what those passes write.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {
    private  static final String emptyString="";
    /**
     * Built once when the class loads; printed only when main gets more than one argument.
     */
    private static final String helpMessage = 
    		Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());
    		
   	/**
   	 * FIFO work queue, replaced with a fresh Vector on each analyzeClasses call and drained by its
   	 * loop.
   	 */
   	public static Vector classesToAnalyze;
    /**
     * Maps each analyzed Class to its generator; writeTypeLibrary overwrites it with
     * analyzeClasses' return value.
     */
    public static Hashtable classesAnalyzed;
    /**
     * Concatenation turns the Uuid into its string form; main replaces this default with a value
     * from the settings, and it is written into the library file and passed to writeIdlStruct.
     */
    public static String typelibUuid = new Uuid() + emptyString;
    
    /**
     * Classes listed here get no line in the class list loop and are written through
     * writeIdlStruct instead.
     */
    public static Vector structClasses = new Vector();
    /**
     * True only while a particular system property is set; it enables saveNameMappings on every
     * sorted generator.
     */
    public static boolean mapAll = System.getProperty(unscramble(emptyString)) != null;
    
    static {
    	try {
    		// Loads struct classes from a system property; every exception is swallowed, so a bad
    		// value can never stop this class from loading.
    		String s = System.getProperty(unscramble(emptyString));
    		
    		if (s != null) {
    			s = new String(s);
    			try {
	    			// Splits on ';': for "a.B;c.D" the loop adds "a.B", leaves "c.D" with no ';',
	    			// exits, and the call after the loop adds "c.D". Names that fail to load are
	    			// skipped.
	    			int i = s.indexOf(';');
	    			while (i != -1) {
	    				String aClassName = s.substring(0, i);
	    				try {
	    					structClasses.addElement(GenNetClassLoader.getClassForName(aClassName));
	    				} catch (ClassNotFoundException ce) {}
	    				s = s.substring(i + 1);
	    				i = s.indexOf(';');
	    			}
	    			try {
	    				// Handles the last segment, or the whole value when it has no ';'.
	    				structClasses.addElement(GenNetClassLoader.getClassForName(s));
	    			} catch (ClassNotFoundException ce) {}
    			} catch (Exception e) {}
    		}
		} catch (Exception e) {}
    }
   
    /**
     * No arguments opens MainDialog, two or more print help, one special argument opens
     * ClassicMainDialog, and any other single argument is a settings file path.
     */
    public static void main(String args[]) throws ClassNotFoundException, IOException {
        if (args.length == 0){
        	MainDialog.main(args);
        	return;
        }
        if (args.length != 1) {
            System.out.println(helpMessage);
            return;
        }
        if (args[0].equals(unscramble(emptyString))) {
        	ClassicMainDialog.main(args);
        	return;
        }
        try {
            File file = new File(args[0]);
            if (!file.exists()) {
                System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
                // A missing settings file still exits with status 0.
                System.exit(0);
            }
            String filename = file.getPath();
            FileInputStream fis = new FileInputStream(file);
            
            // A file without the expected suffix is closed and main returns silently, without
            // calling System.exit.
            if (!filename.toLowerCase().endsWith(unscramble(emptyString))) {
            	fis.close();
            	return;
            }
            // The pushback buffer of 2 lets the XML parser unread up to two characters.
            PushbackReader reader = new PushbackReader(new InputStreamReader(fis),2);
            XmlElement xml;
            try {
                xml = new XmlElement(reader);
            } finally {
                reader.close();
            }
            MappingSettings settings = new MappingSettings(xml);
            
            // An empty name element is reported as a corrupted settings file.
            if (settings.name.text.length() == 0) {
                System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
                System.exit(0);
            }
            typelibUuid = settings.description.attributes.get(unscramble(emptyString)) + emptyString;
            if (settings.extraSection != null) {
		        Vector classes = new Vector();
		        // Each token becomes a class path entry; the loader is created before any class is
		        // analyzed.
		        StringTokenizer st = new StringTokenizer(settings.extraSection.text, emptyString);
		        
		        while (st.hasMoreTokens()) classes.add(st.nextToken());
        	    GenNetClassLoader.createClassLoader((String[])classes.toArray(new String[0]));
            }
            ComWrapperGenerator.setWrapperCache(settings.wrapperCache);
            // Output directory and library name come from attributes of the description element,
            // and the input name from the name element's text.
            writeTypeLibrary(settings.description.attributes.get(unscramble(emptyString)) + emptyString, settings.name.text, 
                settings.description.attributes.get(unscramble(emptyString)) + emptyString, null, settings.classRenames);
        } catch (Exception e) {
            // Any failure is printed with its stack trace; the process then still exits with
            // status 0.
            System.out.println(e);
            e.printStackTrace();
        }
        System.exit(0);
    }
    
    /**
     * Returns the filled classesAnalyzed table; status goes to the text field when one is given,
     * otherwise to standard output.
     */
    static Hashtable analyzeClasses(String inputName,TextField txtStatus, String libraryName, Hashtable renamedClasses) throws ClassNotFoundException, IOException {
        ComWrapperGenerator.setNameMappings(renamedClasses);
        classesToAnalyze = new Vector();
        classesAnalyzed = new Hashtable();

        // A blank input lists a directory and queues each file whose name ends with the decoded
        // suffix, with that suffix cut off to form the class name.
        if (inputName.trim().equals(emptyString)) {
            File currDir = new File(emptyString);
            String dirFileNames[] = currDir.list();
            // list() returns null when the path cannot be listed, so the null check avoids a
            // NullPointerException.
            for (int i=0; dirFileNames != null && i < dirFileNames.length; i++) {
                if (dirFileNames[i].endsWith(unscramble(emptyString))) {
                    Class curClass = GenNetClassLoader.getClassForName(dirFileNames[i].substring(0, dirFileNames[i].length() - unscramble(emptyString).length()));
                    ComWrapperGenerator.queueForAnalysis(curClass);
                }
            }
        } else if (inputName.trim().endsWith(unscramble(emptyString))){
            ZipFile zipFile = new ZipFile(inputName);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()){
                ZipEntry entry = (ZipEntry)entries.nextElement();
                if (entry.isDirectory()){
                    continue;
                }
                // An entry "com/x/Foo" plus the suffix becomes the class name "com.x.Foo";
                // directory entries and other files are skipped.
                String entryName = entry.getName().replace('/', '.');
                if (!entryName.endsWith(unscramble(emptyString))){
                    continue;
                }
                Class curClass = GenNetClassLoader.getClassForName(entryName.substring(0, entryName.length() - unscramble(emptyString).length()));
                ComWrapperGenerator.queueForAnalysis(curClass);
            }
            zipFile.close();
        } else {
            // Any other input is a list of class names split on a decoded delimiter set.
            StringTokenizer token = new StringTokenizer(inputName, unscramble(emptyString));
            while (token.hasMoreTokens()){
                Class cl = GenNetClassLoader.getClassForName(token.nextToken());
                ComWrapperGenerator.queueForAnalysis(cl);
            }
        }

        // The size is re-checked on each pass, so classes added to the queue while the loop runs
        // are analyzed too.
        while(classesToAnalyze.size() != 0) {
            Class curClass = (Class)classesToAnalyze.firstElement();
            classesToAnalyze.removeElementAt(0);

            if (txtStatus != null) {
                txtStatus.setText(Messages.translate(Messages.ANALYZING_CLASS, curClass));
            } else {
                System.out.println(Messages.translate(Messages.ANALYZING_CLASS, curClass));
            }
            try {
                classesAnalyzed.put(curClass, new ComWrapperGenerator(curClass, libraryName));
            } catch (ExceptionInInitializerError e) {
                if (txtStatus != null) {
                    txtStatus.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
                } else {
                    System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e.getException()));
                }
                // The cause is reported, then the error is rethrown and aborts the analysis; other
                // exceptions propagate unreported.
                throw e;
            }
        }
        return classesAnalyzed;
    }

    static void writeTypeLibrary(String outDir, String inputName, String libraryName, TextField txtStatus, Hashtable renamedClasses) throws ClassNotFoundException, IOException {
        // Reset here so warnings from an earlier run do not reach this run's final status.
        ComWrapperGenerator.wrappersWillNotCompile = false;
        classesAnalyzed = analyzeClasses(inputName, txtStatus, libraryName, renamedClasses);

        Vector orderedClasses = new Vector();
        
        // Insertion sort by class name: with [A, C] and B, B < A fails, B < C holds, so B goes in
        // at 1, giving [A, B, C]. A name not smaller than any listed one is appended, so equal
        // names keep arrival order.
        for (Enumeration e = classesAnalyzed.elements(); e.hasMoreElements();) {
            ComWrapperGenerator curWrapperGen = (ComWrapperGenerator)e.nextElement();
            String className = curWrapperGen.wrappedClass.getName();
            boolean found = false;
            for (int i = 0, n = orderedClasses.size(); i < n; i++) {
                if (className.compareTo(((ComWrapperGenerator)orderedClasses.elementAt(i)).wrappedClass.getName()) < 0) {
                    orderedClasses.insertElementAt(curWrapperGen, i);
                    found = true;
                    break;
                }
            }
            if (!found) orderedClasses.addElement(curWrapperGen);
        }

        if (mapAll) {
            for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();)
                ((ComWrapperGenerator)e.nextElement()).saveNameMappings();
        }
        if (txtStatus != null) {
            txtStatus.setText(Messages.translate(Messages.CREATING_TYPE_LIB, libraryName));
        } else {
            System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, libraryName));
        }
        String outFileName = libraryName;
        // The file suffix is appended only when the library name lacks it.
        if (!libraryName .endsWith(unscramble(emptyString))) {
        	outFileName += unscramble(emptyString);
        }
        File odlFile =  new File(outDir, outFileName);
        PrintStream printStream = new PrintStream(new FileOutputStream(odlFile));

        printStream.println(emptyString);
        printStream.println(unscramble(emptyString) + typelibUuid + unscramble(emptyString));
        printStream.println(unscramble(emptyString));
        String helpString = libraryName + unscramble(emptyString) + inputName + unscramble(emptyString);
        
        // Shorten the input name so the help string stays below 255 characters
        if (helpString.length() >= 255) {
        	// For a 300-character help string, excess is 300 - 255 + 15 = 60, so 60 characters are
        	// cut from the input name and a marker is appended; the 15 spare characters leave room
        	// for that marker. If the input name is not longer than the excess, the string is left
        	// as is.
        	int excess = helpString.length() - 255 + 15;
        	
        	if (inputName.length() - excess > 0) {
        		String shortInputName = inputName.substring(0,inputName.length() - excess) + unscramble(emptyString);
        		helpString = libraryName + unscramble(emptyString) + shortInputName + unscramble(emptyString);
        	}
        }
        printStream.println(unscramble(emptyString) + helpString + unscramble(emptyString)); 
        printStream.println(emptyString);
        printStream.println(unscramble(emptyString)+libraryName+unscramble(emptyString));
        printStream.println(unscramble(emptyString));
        printStream.println(emptyString);
        printStream.println(unscramble(emptyString));

		// Three separate passes put all headers before all constants and fields, and those before
		// all interface definitions, each in sorted order.
		for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();){
            ((ComWrapperGenerator)e.nextElement()).writeIdlHeader(printStream);
        }
        printStream.println(emptyString);
        for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();){
            ((ComWrapperGenerator)e.nextElement()).writeConstantsAndFields(printStream);
        }
        for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();){
            ((ComWrapperGenerator)e.nextElement()).writeInterfaceDefinition(printStream);
        }

    	// The class list file has a fixed decoded name inside the output directory.
    	File classListFile =  new File(outDir, unscramble(emptyString));
   	    PrintStream classListStream = new PrintStream(new FileOutputStream(classListFile));
        
        if (ComWrapperGenerator.comPrefix != emptyString) {
        	classListStream.println(unscramble(emptyString) + ComWrapperGenerator.comPrefix + emptyString);
        }
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(emptyString);
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        
        for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();) {
            ComWrapperGenerator wrappGen = (ComWrapperGenerator)e.nextElement();
            
            // Every other class gets one line with its name and formatted IID.
            if (structClasses.contains(wrappGen.wrappedClass)) continue;
            classListStream.println(unscramble(emptyString) + wrappGen.wrappedClass.getName() + unscramble(emptyString) + ComWrapperGenerator.formatGuid(wrappGen.getIid()) + unscramble(emptyString));
        }
        // Struct classes write to both streams, after the class list lines and after every
        // interface definition.
        if (structClasses.size() > 0) {
        	for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();) {
	            ComWrapperGenerator wrappGen = (ComWrapperGenerator)e.nextElement();
	            
	            if (structClasses.contains(wrappGen.wrappedClass)) {
	            	wrappGen.writeIdlStruct(classListStream,printStream,typelibUuid);
	            }
        	}
        }

        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(emptyString);
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(emptyString);
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(emptyString);
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(unscramble(emptyString));
        classListStream.println(emptyString);
        printStream.println(emptyString);
        // Both files are closed before wrappers are generated.
        classListStream.close();
        printStream.close();
        
        // Wrappers are generated in the same sorted order, into the same output directory.
        for (Enumeration e = orderedClasses.elements(); e.hasMoreElements();){
            ((ComWrapperGenerator)e.nextElement()).generateWrapper(txtStatus,outDir);
        }
        
        String finalStatus = libraryName + unscramble(emptyString);
        // The warning note is added when the flag is set by the end of wrapper generation.
        if (ComWrapperGenerator.wrappersWillNotCompile) {
        	finalStatus += unscramble(emptyString) + Messages.THERE_WERE_WARNINGS;
        }
        if (txtStatus != null) {
            txtStatus.setText(finalStatus);
        } else {
            System.out.println(finalStatus);
        }       
    }
    
    // Decodes an XOR-scrambled string constant
    private static String unscramble(String theValue) {
    	// Each character is XORed with a key chosen by its index mod 5, cycling through 32, 67,
    	// 72, 35 and 114: index 7 gives 7 % 5 = 2, so key 72. The length never changes, and
    	// because XOR undoes itself, applying the method twice returns the input.
    	char[] charArray = theValue.toCharArray();
    	int arrayLength = charArray.length;
    	
    	for (int i = 0; i < arrayLength; i++) {
    		char c = charArray[i];
    		
    		switch (i % 5) {
    			case 0: 
    				c = (char)(c ^ 32);
    				break;
    			case 1: 
    				c = (char)(c ^ 67);
    				break;
    			case 2: 
    				c = (char)(c ^ 72);
    				break;
    			case 3: 
    				c = (char)(c ^ 35);
    				break;
    			default: 
    				c = (char)(c ^ 114);
    				break;
    		}
    		charArray[i] = c;
    	}
    	return new String(charArray);
    }
}
