/*
 * Checked exception that carries only a message string.
 */
package com.amazon.library.adm;

public class ADMException extends Exception {

  public ADMException(String message) {
    super(message);
  }
}
