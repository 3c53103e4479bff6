/*
 * Checked exception without a message or state; callers must catch or declare it.
 */
package de.is2.sign.service.model.mtan;

public class MtanExpiredException extends Exception {
}
