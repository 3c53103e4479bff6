/*
 * Declares one step that encrypts bytes and may throw any exception.
 */
package de.is2.sign.engine;

public interface ISignMetaEncryptor {
	public byte[] encrypt(byte[] input) throws Exception;
}
