/*
 * Checks that the licensing classes refuse rather than allow whenever something is missing or
 * wrong. The refused cases are a malformed or absent licence file, a class outside the licensed
 * packages, checks with no loaded licence, another product's feature line, and requests for
 * guarded values. Two further tests check the evaluation-day arithmetic and the lookup of a caller
 * in a captured stack.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LicenseCheckTest {

  /**
   * One day in milliseconds, 86,400,000; the L makes the whole product long.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  @Test
  public void parserRefusesMalformedOrMissingLicence() {
    try {
      // The product element is never closed, so the document is not well-formed XML.
      new JintegraLicParser().load("file:/licence.xml",
          new ByteArrayInputStream("<licence><product></licence>".getBytes()));
      fail("malformed licence");
    } catch (LicenseException expected) {
    }
    try {
      // A null stream stands for an absent file and must also end in LicenseException.
      new JintegraLicParser().load("file:/licence.xml", null);
      fail("missing licence");
    } catch (LicenseException expected) {
    }
  }

  @Test
  public void factoryGivesNoLicenceOutsideTheLicensedPackages() {
    // String is in java.lang, which lies outside the licensed packages, so no licence is expected.
    assertNull(LicenseFactory.getLicense(String.class));
  }

  @Test
  public void licenceRefusesWithoutALoadedLicence() {
    StringBuffer expiry = new StringBuffer(), text = new StringBuffer();
    try {
      new ReflectiveLicense().check(false, expiry, text);
      fail("no file licence");
    } catch (LicenseException expected) {
    }
    try {
      // Even with a file licence claimed, check still throws while nothing has been bound to check
      // against.
      new ReflectiveLicense().check(true, expiry, text);
      fail("no bound check");
    } catch (LicenseException expected) {
    }
    try {
      new JintegraLicenseManager().createLicenseProvider();
      fail("no licence record");
    } catch (LicenseException expected) {
    }
  }

  @Test
  public void productLicenceRefusesAFeatureLineOfAnotherProduct() {
    try {
      new JintegraProductSpecificLicenseImpl().parseLicense("another product's line");
      fail();
    } catch (LicenseException expected) {
    }
  }

  @Test
  public void guardedValuesRefuseARequesterOutsideThePackage() {
    try {
      new SecureVector().size(this);
      fail("SecureVector");
    } catch (RuntimeException expected) {
    }
    try {
      new JintegraConstants().lookup("", this);
      fail("JintegraConstants");
    } catch (LicenseException expected) {
    }
  }

  @Test
  public void evaluationExpiresAfterItsDays() {
    JintegraLicenseChecker checker = new JintegraLicenseChecker();
    // The timestamp is a decimal millisecond string two days and one second old. It counts as
    // expired under a one-day allowance but not under thirty days, and daysSince is expected to
    // give 2. Text that is not a number counts as expired.
    String twoDaysAgo = String.valueOf(System.currentTimeMillis() - 2 * DAY - 1000);
    assertTrue(checker.isExpired(twoDaysAgo, 1));
    assertFalse(checker.isExpired(twoDaysAgo, 30));
    assertTrue(checker.isExpired("not a date", 30));
    assertEquals(2, checker.daysSince(twoDaysAgo));
  }

  @Test
  public void stackSignatureIsFoundAtTheEndOfALine() {
    JintegraLicenseChecker checker = new JintegraLicenseChecker();
    // Both calls sit on one line, so the line number taken here is also the one inside the stack
    // that captureStack recorded. containsEntry is then matched against the "(File.java:N)" ending
    // that stack frames print.
    checker.captureStack(); int line = new Throwable().getStackTrace()[0].getLineNumber();
    assertTrue(checker.containsEntry("(LicenseCheckTest.java:" + line + ")"));
    assertFalse(checker.containsEntry("NoSuchCaller.java"));
  }
}
