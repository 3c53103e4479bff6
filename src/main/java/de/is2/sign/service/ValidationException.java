/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package de.is2.sign.service;

/**
 * Checked exception for invalid input or configuration; the message tells what failed.
 */
public class ValidationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ValidationException(String message)
  {
    super(message);
  }
}
