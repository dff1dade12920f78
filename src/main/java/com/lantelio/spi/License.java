package com.lantelio.spi;

/** A licence that a licensed class is checked against. */
public interface License {
  boolean check(boolean hadFileLicense, StringBuffer doesItExpire, StringBuffer licenseText);
}
