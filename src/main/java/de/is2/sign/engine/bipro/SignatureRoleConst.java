/*
 * Holds the two role names that label broker and customer signatures.
 */
package de.is2.sign.engine.bipro;

public interface SignatureRoleConst {
    
    /** name for signatures from broker */
    public static final String BERATER="berater";
    /** name for signatures from customer */
    public static final String KUNDE="kunde";
    
}
