/*
 * Checked exception carrying no message or data, which callers must declare or catch.
 */
package de.is2.sign.service.model.mtan;

public class MtanNotFoundException extends Exception {
}
