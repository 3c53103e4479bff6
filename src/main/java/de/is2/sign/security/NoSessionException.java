/*
 * Access exception whose message is the key error.access.nosession.
 */
package de.is2.sign.security;

public class NoSessionException extends AccessException {
  
  private static final long serialVersionUID = 1L;

  public NoSessionException(){
    super("error.access.nosession");
  }
}
