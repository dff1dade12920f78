/*
 * A command-line license tool that, depending on the first argument, lists the licenses found in
 * jars, adds a license entry to one or two jars, or removes that entry again. Listing first checks
 * that each jar holds the entry, then calls JintegraLicenseManager.loadLicenseData and reads a
 * SecureVector of licenses back from Container. Adding and removing both write a new jar beside
 * the original and then copy it back over the original in copyFile. The text-file helpers follow
 * the same pattern: they filter lines into a temporary file in the same directory, then delete the
 * original and rename the temporary file into its place.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class JintegraLicenseTool implements Checkable
{
  protected static final String constA = "";
  protected static final String constB = "";
  protected static final String constC = "";
  protected static final String constD = "";
  protected static final String constE = "";
  protected static final String constF = "";
  protected static final String constG = "";
  protected static final String constH = "";
  protected static final String constI = "";
  protected static final String constJ = "";
  protected static final String constK = "";
  protected static final String constL = "";
  protected static final String constM = "";
  protected static final String constN = "";
  protected static final String constO = "";
  protected static final String constP = "";
  protected static final String constQ = "";
  protected static final String constR = "";
  protected static final String constS = "";
  protected static final String constT = "";
  protected static final String constU = "";
  protected static final String constV = "";
  protected static final String constW = "";
  protected static final String constX = "";
  /**
   * Set from a system property when the object is constructed; extractEntry writes its output file
   * into this directory.
   */
  protected String tempDir = System.getProperty(decodeString(""));

  protected JintegraLicenseTool() {
  }

  /**
   * Only delegates to process; anything process throws reaches the handler in main.
   */
  protected void execute(String[] args) {
    process(args);
  }

  /**
   * Compares args[0] with one decoded command word after another; the first match runs its branch
   * and returns, and an unmatched word ends in the message at the bottom. args[1] is used only
   * when exactly two arguments are given, so three or more arguments fall back to the default jar
   * names and the extras are ignored.
   */
  private void process(String[] args) {
    if (args.length == 0) {
      System.err.println(decodeString(""));
      return;
    }

    // Listing requires the license entry before anything is loaded: a named jar is the only one
    // checked, while without a name both default jars must hold it, and the second is checked only
    // after the first passes.
    if (args[0].equals(decodeString(""))) {
      printVersion();
      if (args.length == 2) {
        System.err.println(decodeString("") + args[1] + decodeString(""));
        if (!hasJarEntry(args[1])) {
          System.err.println(decodeString("") + args[1] + "");
          System.err.println(decodeString(""));
          return;
        }
      } else {
        System.err.println(decodeString(""));
        if (!hasJarEntry(decodeString(""))) {
          System.err.println(decodeString(""));
          System.err.println(decodeString(""));
          return;
        }
        System.err.println(decodeString(""));
        if (!hasJarEntry(decodeString(""))) {
          System.err.println(decodeString(""));
          System.err.println(decodeString(""));
          return;
        }
      }
      try {
        // Loading runs before the Container lookup. Any failure in the load, in the SecureVector
        // cast or while printing goes to the catch below, which prints and exits with status 0.
        new JintegraLicenseManager().loadLicenseData();
        SecureVector licenses = (SecureVector) Container.getValue(decodeString(""));
        System.err.println();
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        // SecureVector takes the caller as an extra first argument to size and elementAt. Each
        // element is cast to the product license class, and a separator is printed after every
        // entry.
        for (int index = 0; index < licenses.size(this); index++) {
          printLicenseInfo((JintegraProductSpecificLicenseImpl) licenses.elementAt(this, index));
          System.err.println(decodeString(""));
        }
      } catch (Exception e) {
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.exit(0);
      }
      return;
    }

    if (args[0].equals(decodeString(""))) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      return;
    }

    if (args[0].equals(decodeString(""))) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      return;
    }

    // Embedding with a jar name handles only that jar; otherwise the two default jars are handled
    // in order. An exception from the first jar skips the second jar and deleteTempFile, and the
    // catch prints the message and the stack trace.
    if (args[0].equals(decodeString(""))) {
      try {
        printVersion();
        System.err.println(decodeString(""));
        if (args.length == 2) {
          System.err.println(decodeString("") + args[1] + decodeString(""));
          embedLicense(args[1]);
          deleteTempFile();
          System.err.println(decodeString(""));
          return;
        }
        System.err.println(decodeString(""));
        embedLicense(decodeString(""));
        System.err.println(decodeString(""));
        embedLicense(decodeString(""));
        deleteTempFile();
        System.err.println(decodeString(""));
      } catch (Exception e) {
        System.err.println(decodeString("") + e.getMessage());
        e.printStackTrace();
      }
      return;
    }

    // Removal mirrors the embedding branch, but no temporary file is deleted afterwards.
    if (args[0].equals(decodeString(""))) {
      try {
        printVersion();
        System.err.println(decodeString(""));
        if (args.length == 2) {
          System.err.println(decodeString("") + args[1] + decodeString(""));
          stripJarEntry(args[1]);
          return;
        }
        System.err.println(decodeString(""));
        stripJarEntry(decodeString(""));
        System.err.println(decodeString(""));
        stripJarEntry(decodeString(""));
      } catch (Exception e) {
        System.err.println(decodeString("") + e.getMessage());
        e.printStackTrace();
      }
      return;
    }

    System.err.println(decodeString("") + args[0]);
    System.err.println(decodeString(""));
  }

  /**
   * The version line comes from Version.getVersion() of the library, not from the license.
   * expiryDate is parsed as milliseconds since the epoch; a value that is not numeric throws
   * NumberFormatException out to process's catch. Style 1 passed to getDateInstance is
   * DateFormat.LONG.
   */
  private void printLicenseInfo(JintegraProductSpecificLicenseImpl impl) {
    System.err.println(decodeString("") + impl.productName);
    System.err.println(decodeString("") + impl.license.validity);
    System.err.println(decodeString("") + Version.getVersion());
    System.err.println(decodeString("") + impl.licenseKey);
    System.err.println(decodeString("") + impl.customerName);
    System.err.println(decodeString("") + impl.license.licenseType);
    if (impl.license.licenseType.equals(decodeString(""))) {
      System.err.println(decodeString("") + impl.seatCount + decodeString(""));
      // For this license type, the seat count is used as the number of days allowed after
      // expiryDate.
      if (isExpired(impl.license.expiryDate, impl.seatCount)) {
        System.err.println(decodeString(""));
      }
    }
    Date date = new Date(Long.parseLong(impl.license.expiryDate));
    System.err.println(decodeString("") + DateFormat.getDateInstance(1).format(date));
  }

  private void printVersion() {
    System.err.println(decodeString("") + Version.getVersion() + decodeString(""));
  }

  // true when more than the given number of days have passed since the timestamp, or it is unreadable
  private boolean isExpired(String timestamp, int days) {
    try {
      Date date = new Date(Long.parseLong(timestamp));
      // Elapsed milliseconds are cut down to whole seconds and compared with days times 86,400.
      // With days = 30 the limit is 2,592,000 seconds, so 31 days elapsed (2,678,400 seconds)
      // gives true. A timestamp in the future gives a negative difference and so false. The
      // product is computed in int, which stays exact only up to 24,855 days.
      if ((new Date().getTime() - date.getTime()) / 1000L > days * 24 * 60 * 60) {
        return true;
      }
      return false;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  /**
   * Exceptions from execute are reported here. The System.exit calls inside the tool end the JVM
   * directly and never reach this handler.
   */
  public static void main(String[] args) {
    try {
      new JintegraLicenseTool().execute(args);
    } catch (Exception e) {
      System.err.println(decodeString(""));
      System.err.println(decodeString("") + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Removes one license block from a text file in a located directory. The line to match is built
   * from decoded pieces around name. The file is copied to a temporary file without the block, and
   * the temporary file then replaces the original. Every output line ends in "\n", whatever line
   * endings the input used.
   */
  private void removeLicenseLine(String name)
    throws FileNotFoundException, IOException
  {
    String directory = JintegraHelpers.findDirectory(decodeString(""));
    if (null == directory) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.exit(0);
    }

    // The matched line must equal this whole string exactly, with no trimming.
    String licenseLine = decodeString("") + name + "" + decodeString("");

    File sourceFile = new File(directory + JintegraHelpers.fileSeparator + decodeString(""));
    FileInputStream fileIn = new FileInputStream(sourceFile);
    BufferedInputStream bufferedIn = new BufferedInputStream(fileIn);
    BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedIn));

    File tempFile = new File(directory + JintegraHelpers.fileSeparator + decodeString(""));
    // Any leftover temporary file from an earlier run is removed before a fresh one is created.
    if (tempFile.exists()) {
      tempFile.delete();
    }
    tempFile.createNewFile();
    FileOutputStream fileOut = new FileOutputStream(tempFile);
    BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufferedOut));
    boolean writing = true;
    boolean found = false;
    while (true) {
      String line = reader.readLine();
      if (null == line) {
        break;
      }
      // lines from the matching one up to and including the end marker are left out
      if (line.equals(licenseLine)) {
        found = true;
        writing = false;
      }
      // The match is tested before this check, so the matching line itself is dropped. While
      // writing is false, lines are skipped up to and including the end marker. For example, lines
      // A, match, B, END, C produce A, C. If no end marker follows the match, everything after it
      // is dropped.
      if (writing) {
        line = line + "\n";
        writer.write(line, 0, line.length());
      } else if (line.equals(decodeString(""))) {
        writing = true;
      }
    }

    // All streams are closed before the original is deleted, so the temporary file can be renamed
    // onto a name that is now free.
    writer.flush();
    reader.close();
    bufferedIn.close();
    fileIn.close();
    fileOut.close();
    bufferedOut.close();
    writer.close();
    reader = null;
    bufferedIn = null;
    fileIn = null;
    writer = null;
    bufferedOut = null;
    fileOut = null;
    System.gc();

    sourceFile.delete();

    tempFile.renameTo(sourceFile);
    // This runs after the replacement. When nothing matched, the rewritten file holds the same
    // lines and only the line endings may have changed.
    if (!found) {
      System.err.println(decodeString("") + name + decodeString(""));
      System.err.println(decodeString(""));
      System.exit(0);
      return;
    }
    System.err.println(decodeString("") + name + decodeString(""));
  }

  /**
   * Reads a snippet file into blocks (a start line, three more prefixed lines and an end line),
   * then copies a target file into a temporary file. Matching blocks in the target are swapped for
   * the new ones, the rest are inserted at a marker, and the temporary file then replaces the
   * target.
   */
  private void rewriteSnippets()
    throws FileNotFoundException, IOException
  {
    String snippetDirectory = JintegraHelpers.findDirectory(decodeString(""));
    if (null == snippetDirectory) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.exit(0);
    }

    Vector snippets = new Vector();
    String checkLine = null;
    File snippetFile = new File(snippetDirectory + JintegraHelpers.fileSeparator + decodeString(""));
    if (!snippetFile.exists()) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.exit(0);
    }

    FileInputStream snippetFileIn = new FileInputStream(snippetFile);
    BufferedInputStream snippetBufferedIn = new BufferedInputStream(snippetFileIn);
    BufferedReader snippetReader = new BufferedReader(new InputStreamReader(snippetBufferedIn));
    // Counting starts at 1, so checkLine is the snippet file's third line, or stays null if the
    // file is shorter.
    int lineNumber = 1;
    boolean noSnippets = true;
    ProdSnippetInfo info = new ProdSnippetInfo();
    while (true) {
      String line = snippetReader.readLine();
      if (null == line) {
        break;
      }
      // the third line must match the ninth line of the target file
      if (3 == lineNumber) {
        checkLine = line;
      }
      // The prefix tests are separate ifs, so one line can fill more than one field. Only the
      // start prefix clears noSnippets. A block joins the vector only when its end line is read,
      // so an unterminated block at end of file is dropped.
      if (hasPrefix(decodeString(""), line)) {
        info.startLine = decodeString("") + line;
        noSnippets = false;
      }
      if (hasPrefix(decodeString(""), line)) {
        info.secondLine = decodeString("") + line;
      }
      if (hasPrefix(decodeString(""), line)) {
        info.thirdLine = decodeString("") + line;
      }
      if (hasPrefix(decodeString(""), line)) {
        info.fourthLine = decodeString("") + line;
      }
      if (line.equals(decodeString(""))) {
        info.endLine = decodeString("") + line;
        snippets.addElement(info);
        info = new ProdSnippetInfo();
      }
      lineNumber++;
    }

    // Without any start line, the tool exits before the target file is opened.
    if (noSnippets) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.exit(0);
    }

    String targetDirectory = JintegraHelpers.findDirectory(decodeString(""));
    if (null == targetDirectory) {
      System.err.println(decodeString(""));
      System.err.println(decodeString(""));
      System.exit(0);
    }

    File targetFile = new File(targetDirectory + JintegraHelpers.fileSeparator + decodeString(""));
    FileInputStream targetFileIn = new FileInputStream(targetFile);
    BufferedInputStream targetBufferedIn = new BufferedInputStream(targetFileIn);
    BufferedReader targetReader = new BufferedReader(new InputStreamReader(targetBufferedIn));

    File tempFile = new File(targetDirectory + JintegraHelpers.fileSeparator + decodeString(""));
    if (tempFile.exists()) {
      tempFile.delete();
    }
    tempFile.createNewFile();
    FileOutputStream fileOut = new FileOutputStream(tempFile);
    BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufferedOut));

    boolean writing = true;
    boolean replaced = false;
    int targetLineNumber = 1;
    while (true) {
      String line = targetReader.readLine();
      if (null == line) {
        break;
      }
      // A target with fewer than nine lines is never checked. When checkLine is null, equals
      // returns false and the tool exits. On exit the temporary file is deleted, so the target
      // stays untouched.
      if (targetLineNumber == 9) {
        if (!line.equals(checkLine)) {
          System.err.println(decodeString(""));
          System.err.println(decodeString(""));
          System.err.println(decodeString(""));
          System.err.println(decodeString(""));
          System.err.println(decodeString(""));
          writer.flush();
          fileOut.close();
          bufferedOut.close();
          writer.close();
          writer = null;
          bufferedOut = null;
          fileOut = null;
          System.gc();
          tempFile.delete();
          System.exit(0);
        }
      }

      // a known snippet start in the target is replaced by the new snippet
      if (hasPrefix(decodeString(""), line)) {
        for (int index = 0; index < snippets.size(); index++) {
          ProdSnippetInfo snippet = (ProdSnippetInfo) snippets.elementAt(index);
          // Stored start lines carry a decoded prefix before the raw text, so the target line must
          // already contain that prefix. After a match, "\n" is appended to the fields, and
          // readLine never returns a line containing "\n", so each snippet can replace at most one
          // block.
          if (snippet.startLine.equals(line)) {
            replaced = true;
            writing = false;
            snippet.startLine = snippet.startLine + "\n";
            snippet.secondLine = snippet.secondLine + "\n";
            snippet.thirdLine = snippet.thirdLine + "\n";
            snippet.fourthLine = snippet.fourthLine + "\n";
            snippet.endLine = snippet.endLine + "\n";
            writer.write(snippet.startLine, 0, snippet.startLine.length());
            writer.write(snippet.secondLine, 0, snippet.secondLine.length());
            writer.write(snippet.thirdLine, 0, snippet.thirdLine.length());
            writer.write(snippet.fourthLine, 0, snippet.fourthLine.length());
            writer.write(snippet.endLine, 0, snippet.endLine.length());
            snippet.written = true;
          }
        }
      }

      // at the insertion marker, snippets not yet written are added
      if (line.equals(decodeString(""))) {
        // replaced is set for the whole file, so one replacement anywhere earlier stops all
        // insertions. The inserted blocks are written before the marker line itself, which is
        // copied afterwards because writing is still true.
        if (!replaced) {
          for (int index = 0; index < snippets.size(); index++) {
            ProdSnippetInfo snippet = (ProdSnippetInfo) snippets.elementAt(index);
            if (!snippet.written) {
              snippet.startLine = snippet.startLine + "\n";
              snippet.secondLine = snippet.secondLine + "\n";
              snippet.thirdLine = snippet.thirdLine + "\n";
              snippet.fourthLine = snippet.fourthLine + "\n";
              snippet.endLine = snippet.endLine + "\n";
              writer.write(snippet.startLine, 0, snippet.startLine.length());
              writer.write(snippet.secondLine, 0, snippet.secondLine.length());
              writer.write(snippet.thirdLine, 0, snippet.thirdLine.length());
              writer.write(snippet.fourthLine, 0, snippet.fourthLine.length());
              writer.write(snippet.endLine, 0, snippet.endLine.length());
            }
          }
        }
      }

      // Skipping works as in removeLicenseLine: the old block up to and including its end marker
      // is left out, since the replacement was already written.
      if (writing) {
        line = line + "\n";
        writer.write(line, 0, line.length());
      } else if (line.equals(decodeString(""))) {
        writing = true;
      }
      targetLineNumber++;
    }

    writer.flush();
    targetReader.close();
    targetBufferedIn.close();
    targetFileIn.close();
    fileOut.close();
    bufferedOut.close();
    writer.close();
    snippetReader.close();
    snippetBufferedIn.close();
    snippetFileIn.close();
    writer = null;
    bufferedOut = null;
    fileOut = null;
    targetReader = null;
    targetBufferedIn = null;
    targetFileIn = null;
    snippetReader = null;
    snippetBufferedIn = null;
    snippetFileIn = null;
    System.gc();

    targetFile.delete();

    tempFile.renameTo(targetFile);
  }

  /**
   * The text must be strictly longer than the prefix, so prefix "ab" gives false for "ab" and true
   * for "abc".
   */
  private boolean hasPrefix(String prefix, String text)
  {
    if (prefix.length() >= text.length()) {
      return false;
    }

    text.substring(0, prefix.length());
    if (text.substring(0, prefix.length()).equals(prefix)) {
      return true;
    }
    return false;
  }

  /**
   * Copies one decoded entry out of the jar that JintegraHelpers finds by name into tempDir, in 1
   * KB chunks. A missing jar or a missing entry prints messages and exits; other exceptions are
   * rethrown unchanged.
   */
  private void extractEntry(String jarName) throws Exception {
    try {
      String jarPath = JintegraHelpers.findFilePath(jarName);
      if (jarPath == null) {
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.exit(0);
      }

      File jarFile = new File(jarPath);

      JarFile jar = new JarFile(jarFile);
      JarEntry jarEntry = jar.getJarEntry(decodeString(""));
      if (jarEntry == null) {
        System.err.println(decodeString("") + jarName);
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.exit(0);
      }

      File outputFile = new File(this.tempDir + JintegraHelpers.fileSeparator + decodeString(""));

      FileOutputStream fileOut = new FileOutputStream(outputFile);
      InputStream entryIn = jar.getInputStream(jarEntry);

      byte[] buffer = new byte[1024];
      int read;
      while ((read = entryIn.read(buffer)) != -1) {
        fileOut.write(buffer, 0, read);
      }

      jar.close();
      jar = null;

      entryIn.close();
      entryIn = null;

      fileOut.flush();
      fileOut.close();
      fileOut = null;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Each of the two decoded names is deleted only if it can be located and exists; a name that is
   * missing is passed over without a message.
   */
  private void deleteTempFiles() {
    String firstPath = JintegraHelpers.findFilePath(decodeString(""));
    if (firstPath != null) {
      File file = new File(firstPath);
      if (file.exists()) {
        file.delete();
      }
    }
    String secondPath = JintegraHelpers.findFilePath(decodeString(""));
    if (secondPath != null) {
      File file = new File(secondPath);
      if (file.exists()) {
        file.delete();
      }
    }
  }

  private void deleteTempFile()
  {
    String path = JintegraHelpers.findFilePath(decodeString(""));
    if (path != null) {
      File file = new File(path);
      if (file.exists()) {
        file.delete();
      }
    }
  }

  /**
   * A jar that already holds the entry stops the whole run with status 0. hasJarEntry returns
   * false on any exception, so a jar that cannot be opened moves on to appendToJar, and the
   * ZipException thrown when it is opened there gets the extra message below before being
   * rethrown.
   */
  private void embedLicense(String jarName)
    throws Exception
  {
    try
    {
      if (hasJarEntry(jarName)) {
        System.err.println(decodeString("") + jarName);
        System.err.println(decodeString(""));
        System.exit(0);
      }

      appendToJar(jarName);
    } catch (ZipException e) {
      System.err.print(decodeString("") + jarName + decodeString(""));
      System.err.println(decodeString(""));
      throw e;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Returns true only if the jar opens and contains the decoded entry. Any exception while opening
   * or reading gives false, but a jar that cannot be located ends the run.
   */
  private boolean hasJarEntry(String jarName) {
    try {
      String jarPath = JintegraHelpers.findFilePath(jarName);
      if (jarPath == null) {
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.exit(0);
      }

      File jarFile = new File(jarPath);

      if (new JarFile(jarFile).getJarEntry(decodeString("")) != null) {
        return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Builds a new jar at the original path plus a decoded suffix, then lets copyFile put it over
   * the original. The license entry is read from a file that JintegraHelpers locates.
   */
  private void appendToJar(String jarName) throws Exception {
    try {
      System.gc();
      String jarPath = JintegraHelpers.findFilePath(jarName);
      if (jarPath == null) {
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.exit(0);
      }

      File jarFile = new File(jarPath);
      File newJarFile = new File(jarPath + decodeString(""));

      String entrySourcePath = JintegraHelpers.findFilePath(decodeString(""));
      if (null == entrySourcePath) {
        System.err.println(decodeString(""));
        System.err.println(decodeString(""));
        System.exit(0);
      }

      File entrySourceFile = new File(entrySourcePath);
      JarFile jar = new JarFile(jarFile);
      jar.getManifest();
      JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(newJarFile));
      byte[] buffer = new byte[1024];
      FileInputStream entrySourceIn = new FileInputStream(entrySourceFile);
      // The license entry is written as the very first entry of the new jar.
      jarOut.putNextEntry(new JarEntry(decodeString("")));

      int read;
      while ((read = entrySourceIn.read(buffer)) != -1) {
        jarOut.write(buffer, 0, read);
      }

      entrySourceIn.close();

      // copy the other entries of the original jar
      Enumeration entries = jar.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (JarEntry) entries.nextElement();
        // An old entry with the same name is skipped, because ZipOutputStream rejects a duplicate
        // entry name with a ZipException.
        if (!entry.getName().equals(decodeString(""))) {
          InputStream entryIn = jar.getInputStream(entry);
          jarOut.putNextEntry(entry);
          while ((read = entryIn.read(buffer)) != -1) {
            jarOut.write(buffer, 0, read);
          }
        }
      }

      // jarOut must be closed before copyFile reads the new file, because closing writes the zip's
      // central directory.
      jarOut.close();
      jarOut = null;

      jar.close();
      jar = null;

      copyFile(jarName);
    } catch (Exception e) {
      throw e;
    }
  }

  // replaces the jar with its rewritten copy and deletes the copy
  private void copyFile(String jarName) throws Exception {
    try {
      System.gc();
      String targetPath = JintegraHelpers.findFilePath(jarName);

      // Locates the rewritten jar by its name plus a decoded suffix, while the writers build its
      // path from the located jar path plus a suffix. Opening a FileOutputStream on the target
      // truncates it, so the original's bytes are overwritten in place rather than renamed.
      String sourcePath = JintegraHelpers.findFilePath(jarName + decodeString(""));
      FileInputStream fileIn = new FileInputStream(sourcePath);
      FileOutputStream fileOut = new FileOutputStream(targetPath);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = fileIn.read(buffer)) != -1) {
        fileOut.write(buffer, 0, read);
      }
      fileIn.close();
      fileOut.close();
      fileIn = null;
      fileOut = null;
      System.gc();
      // The copy is deleted only after both streams are closed.
      new File(sourcePath).delete();
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Same rewrite-and-copy path as appendToJar, minus the new entry. A jar without the entry is
   * still rewritten and copied back.
   */
  private void stripJarEntry(String jarName)
    throws Exception
  {
    try {
      System.gc();
      String jarPath = JintegraHelpers.findFilePath(jarName);
      if (jarPath == null) {
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.err.println(decodeString("") + jarName + decodeString(""));
        System.exit(0);
      }

      File jarFile = new File(jarPath);

      JarFile jar = new JarFile(jarFile);

      File newJarFile = new File(jarPath + decodeString(""));
      jar.getManifest();
      JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(newJarFile));
      byte[] buffer = new byte[1024];

      // copy every entry except the one named below
      Enumeration entries = jar.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = (JarEntry) entries.nextElement();
        if (!entry.getName().equals(decodeString(""))) {
          InputStream entryIn = jar.getInputStream(entry);
          jarOut.putNextEntry(entry);
          int read;
          while ((read = entryIn.read(buffer)) != -1) {
            jarOut.write(buffer, 0, read);
          }
        }
      }

      jarOut.close();
      jarOut = null;

      jar.close();
      jar = null;

      copyFile(jarName);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Each character is XORed with one of five key characters chosen by index modulo 5; for example,
   * index 7 gives 7 % 5 = 2 and uses '\032'. The length is kept, and running the method twice
   * returns the input, because XOR undoes itself.
   */
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    for (int index = 0; index < length; index++) {
      chars[index] = (char)(chars[index] ^ (index % 5 == 0 ? '=' :
        index % 5 == 1 ? '\005' : index % 5 == 2 ? '\032' : index % 5 == 3 ? 'u' :
        'i'));
    }
    return new String(chars);
  }

  /**
   * Holds one snippet block as rewriteSnippets reads it. The line fields get "\n" appended when
   * they are written, and written marks a block already placed by replacement, so it is not
   * inserted again at the marker.
   */
  class ProdSnippetInfo
  {
    public String startLine;
    public String secondLine;
    public String thirdLine;
    public String fourthLine;
    public String endLine;
    public boolean written;

    public ProdSnippetInfo()
    {
      this.startLine = null;

      this.secondLine = null;

      this.thirdLine = null;

      this.fourthLine = null;

      this.endLine = null;

      this.written = false;
    }
  }
}
