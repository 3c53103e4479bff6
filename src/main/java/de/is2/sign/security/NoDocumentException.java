/*
 * Access exception whose message is the key error.access.nodocument.
 */
package de.is2.sign.security;

public class NoDocumentException extends AccessException {

  private static final long serialVersionUID = 1L;

  public NoDocumentException(){
    super("error.access.nodocument");
  }
}
