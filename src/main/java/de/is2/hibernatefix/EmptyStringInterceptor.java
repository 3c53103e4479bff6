/*
 * Keeps empty strings from being stored as such. On insert and on dirty flush, an empty value of a
 * plain string property is written as a single space. On load, a single space is turned back into
 * an empty string. Each hook edits Hibernate's state array in place and returns true only when it
 * changed an entry.
 */
package de.is2.hibernatefix;

import java.io.Serializable;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

/**
 * <p>Interceptor that replaces empty strings by a blank space before saving them and
 * reconverts the blank space to an empty string when loading these fields.</p>
 * 
 * <p>It can be configured via the property <code>hibernate.ejb.interceptor</code>.</p>
 */
public class EmptyStringInterceptor extends EmptyInterceptor {

	private static final long serialVersionUID = 1L;
	
	public static final String EMPTYSTRINGREPLACEMENT = " ";

	@Override
    public boolean onLoad(Object entity,
                          Serializable id,
                          Object[] state,
                          String[] propertyNames,
                          Type[] types) {
		boolean mod = false;
        for ( int i=0; i<types.length; i++ ) {
        	if (state[i]!=null) {
	            // Only properties whose type equals StringType.INSTANCE are touched. A stored
	            // value that really is one space also loads as an empty string.
	            if ( types[i].equals(StringType.INSTANCE) ) {
	            	if (state[i].toString().equals(EMPTYSTRINGREPLACEMENT)) {
	            		state[i]="";
	                    mod = true;
	            	}
	            }
        	}
        }
        return mod;
    }

   /**
    * For example, a new entity whose name is empty is inserted with a single space, and the method
    * returns true.
    */
   @Override
    public boolean onSave(Object entity,
                          Serializable id,
                          Object[] state,
                          String[] propertyNames,
                          Type[] types) {
        boolean mod = false;
        for ( int i=0; i<types.length; i++ ) {
            if ( types[i].equals(StringType.INSTANCE) ) {
            	if ( state[i]!=null && state[i].toString().length()==0) {
            		state[i]=EMPTYSTRINGREPLACEMENT;
                    mod = true;
            	}
            }
        }
        return mod;
    }

   /**
    * Applies the same rewrite as onSave to updates, so a field cleared to empty in memory is
    * written as one space; previousState is not changed.
    */
   @Override
    public boolean onFlushDirty(Object entity,
                                Serializable id,
                                Object[] currentState,
                                Object[] previousState,
                                String[] propertyNames,
                                Type[] types) {
       boolean mod = false;
       for ( int i=0; i<types.length; i++ ) {
           if ( types[i].equals(StringType.INSTANCE) ) {
           	if ( currentState[i]!=null && currentState[i].toString().length()==0) {
           		currentState[i]=EMPTYSTRINGREPLACEMENT;
                   mod = true;
           	}
           }
       }
       return mod;
   }
}
