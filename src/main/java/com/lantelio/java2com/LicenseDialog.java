/*
 * Shows an AWT window where a user enters a company, an email and a 32-hex-digit license code,
 * checks the code against a digest of the company and email, and saves or loads the three strings
 * as a serialized copy of this object. The object is its own button and text listener: every text
 * edit re-runs isValid, which enables Save only for a matching code and, on a match, copies the
 * trimmed fields and the digest into the object. The widgets, the digest bytes and the last file
 * location are transient, so only the three strings are stored. writeLicense prints lines derived
 * from the stored company and digest.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;

class
LicenseDialog
implements
Serializable
, ActionListener
, TextListener
{
  /**
   * These are the only values a saved file holds, and they seed the text fields when the widgets
   * are built.
   */
  String company = "";
  String email = "";
  String licenseCode = "";

  /**
   * Digest of the last accepted input, set by isValid; it stays null until a check succeeds.
   */
  transient byte[] licenseData;
  /**
   * Last directory and file picked in a file dialog, used as the starting point for the next save
   * or load.
   */
  transient String directory;
  transient String fileName;
  transient Frame frame;
  transient Button loadButton;
  transient Button saveButton;
  transient Button closeButton;
  transient TextField emailField, companyField, codeField;

  public void textValueChanged(TextEvent evt)
  {
    saveButton.setEnabled(isValid());
  }

  /**
   * Validates the widgets' current text, not the stored fields, which change only when the check
   * passes, so a failed check keeps the last accepted values.
   */
  boolean isValid()
  {
    createComponents();

    String testCompany = companyField.getText().trim();
    String testEmail = emailField.getText().trim();
    String testCode = codeField.getText().trim();

    // A 32-char code is 16 bytes written as two hex digits each.
    if (testCompany.length() == 0 ||
        testEmail.length() == 0 ||
        testCode.length() != 32) {
      return false;
    }

    byte[] testCodeBytes = (decode("")
                            + testCompany + decode("")
                            + testEmail + decode(""))
        .getBytes();

    // These five fixed bytes replace the tail of the joined string before hashing; each index is
    // distinct, so the order of the writes does not matter.
    testCodeBytes[testCodeBytes.length - 4] = (byte) 'e';
    testCodeBytes[testCodeBytes.length - 2] = (byte) 'u';
    testCodeBytes[testCodeBytes.length - 5] = (byte) 'x';
    testCodeBytes[testCodeBytes.length - 3] = (byte) 'n';
    testCodeBytes[testCodeBytes.length - 1] = (byte) '!';

    // Only init, update with a byte count and digest are used, and only the first 16 output bytes
    // are compared.
    Digest dig = new Digest();
    dig.init();
    dig.update(testCodeBytes, testCodeBytes.length);
    byte[] digest = dig.digest();

    // the license code is the hex form of the first 16 digest bytes
    for (int i = 0; i < 16; i++) {
      // For example the pair "ff" parses to 255 and byteValue wraps it to -1, matching a digest
      // byte of 0xff; a non-hex pair throws NumberFormatException, which isValid does not catch.
      byte c = Integer.valueOf(testCode.substring(i * 2, i * 2 + 2), 16)
          .byteValue();
      if (digest[i] != c) {
        return false;
      }
    }

    // Reached only on a full match of all 16 bytes.
    company = testCompany;
    email = testEmail;
    licenseCode = testCode;
    licenseData = digest;

    return true;
  }

  void writeLicense(PrintStream os,
                    String customerInfo) throws IOException
  {
    try {
      // Re-validates from the widgets; on failure it prints three lines and writes no license
      // data.
      if (! isValid()) {
        os.println(decode(""));
        os.println(decode(""));
        os.println(decode(""));
        return;
      }

      os.println(decode("") + company + decode(""));
      new ByteArrayOutputStream();
      byte[] bs = (decode("")
                   + company
                   + decode("")
                   + customerInfo
                   + decode("")).getBytes();

      bs[0] = (byte) 7;

      // The digest covers the joined string with its first byte set to 7, then the first 16 bytes
      // of licenseData, so it changes whenever the company, customerInfo or the accepted digest
      // changes.
      Digest dig = new Digest();
      dig.init();
      dig.update(bs, bs.length);
      dig.update(licenseData, 16);
      byte[] digest = dig.digest();

      os.print(decode(""));
      // Each byte prints as a signed decimal, so values above 127 appear negative; 0xff prints as
      // -1.
      for (int i = 0; i < digest.length; i++) {
        os.print(digest[i] + decode(""));
      }
      os.println(decode(""));

      os.print(decode(""));
      for (int i = 0; i < licenseData.length; i++) {
        os.print(licenseData[i] + decode(""));
      }
      os.println(decode(""));
    }
    catch (Exception ignore) {
      // Every Exception is printed and not rethrown, so callers never see the declared
      // IOException.
      ignore.printStackTrace();
    }
  }

  void createComponents()
  {
    // A non-null loadButton marks the widgets as built; isValid and show both rely on this to
    // build them once.
    if (loadButton != null) {
      return;
    }

    loadButton = new Button(Messages.LOAD);
    saveButton = new Button(Messages.SAVE);
    closeButton = new Button(Messages.CLOSE);

    frame = new Frame(Messages.LICENSE_INFORMATION);
    // Fields start from the stored strings, so a loaded or earlier validated object shows its
    // values.
    emailField = new TextField(email, 40);
    companyField = new TextField(company, 40);
    codeField = new TextField(licenseCode, 40);

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    // Each field and the button panel takes this constraint, which ends its row after the label
    // before it and gives it the extra width.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1;

    frame.setLayout(gbl);

    frame.add(new Label(Messages.COMPANY));
    frame.add(companyField);
    gbl.setConstraints(companyField, gbc);

    frame.add(new Label(Messages.CONTACT_EMAIL));
    frame.add(emailField);
    gbl.setConstraints(emailField, gbc);

    frame.add(new Label(Messages.LICENSE_CODE));
    frame.add(codeField);
    gbl.setConstraints(codeField, gbc);

    Panel p = new Panel();
    p.add(loadButton, decode(""));
    p.add(saveButton, decode(""));
    p.add(closeButton, decode(""));
    frame.add(p);
    gbl.setConstraints(p, gbc);

    frame.pack();

    loadButton.addActionListener(this);
    saveButton.addActionListener(this);
    closeButton.addActionListener(this);
    emailField.addTextListener(this);
    companyField.addTextListener(this);
    codeField.addTextListener(this);
  }

  void show()
  {
    createComponents();

    // Sets Save's first state here, because the text listeners react only to later edits.
    saveButton.setEnabled(isValid());

    frame.setVisible(true);
  }

  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == closeButton) {
      frame.setVisible(false);
    }

    if (event.getSource() == saveButton) {
      FileDialog fd = new FileDialog(frame, Messages.SAVE_LICENSE_DIALOG_TITLE,
                                     FileDialog.SAVE);
      fd.setDirectory(directory);
      fd.setFile(fileName);
      // The dialog is modal, so show waits for the user; a null file means the dialog was
      // cancelled, leaving directory and fileName unchanged.
      fd.show();
      if (fd.getFile() == null) {
        return;
      }

      directory = fd.getDirectory();
      fileName = fd.getFile();
      try {
        File outputFile = new File(fd.getDirectory(), fd.getFile());
        ObjectOutputStream out = new ObjectOutputStream(
                                 new FileOutputStream(outputFile));
        // Only the three non-transient strings reach the file.
        out.writeObject(this);
        out.close();
      }
      catch (IOException ignore) {
      }
    }

    if (event.getSource() == loadButton) {
      FileDialog fd = new FileDialog(frame, Messages.LOAD_LICENSE_DIALOG_TITLE,
                                     FileDialog.LOAD);
      fd.setDirectory(directory);
      fd.setFile(fileName);
      fd.show();
      if (fd.getFile() == null) {
        return;
      }

      directory = fd.getDirectory();
      fileName = fd.getFile();

      try {
        File inputFile = new File(directory, fileName);
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(
            inputFile)) {
          // Any class descriptor in the stream other than LicenseDialog ends reading with
          // InvalidClassException before the class is resolved.
          protected Class resolveClass(ObjectStreamClass desc)
              throws IOException, ClassNotFoundException
          {
            if (! LicenseDialog.class.getName().equals(desc.getName())) {
              throw new InvalidClassException(desc.getName(),
                                              "not a license file");
            }
            return super.resolveClass(desc);
          }
        };
        LicenseDialog ld = (LicenseDialog) in.readObject();
        in.close();
        // Copies the loaded strings into this object instead of replacing it; licenseData changes
        // only when isValid next succeeds.
        company = ld.company;
        email = ld.email;
        licenseCode = ld.licenseCode;

        companyField.setText(company);
        emailField.setText(ld.email);
        codeField.setText(ld.licenseCode);
      }
      catch (Exception ignore) {
      }
    }
  }

  /**
   * Decodes an obfuscated string literal.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int len = chars.length;

    for (int i = 0; i < len; i++) {
      int mask;

      // Same position-based scheme as the other helper with different masks; for example index 6
      // gives 6 % 5 = 1, mask 73.
      switch (i % 5) {
        case 0:
          mask = 18;
          break;
        case 1:
          mask = 73;
          break;
        case 2:
          mask = 125;
          break;
        case 3:
          mask = 73;
          break;
        default:
          mask = 7;
          break;
      }

      chars[i] = (char) (chars[i] ^ mask);
    }

    return new String(chars);
  }
}
