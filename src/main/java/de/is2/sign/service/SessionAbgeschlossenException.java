/*
 * Checked exception that carries no message or data of its own.
 */
package de.is2.sign.service;

public class SessionAbgeschlossenException extends Exception 
{
  private static final long serialVersionUID = 1L;
}
