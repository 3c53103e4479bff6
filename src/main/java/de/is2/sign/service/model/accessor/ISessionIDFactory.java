/*
 * Supplies ids for new sessions when no usable id is passed in.
 */
package de.is2.sign.service.model.accessor;

public interface ISessionIDFactory {

	String createID();

}
