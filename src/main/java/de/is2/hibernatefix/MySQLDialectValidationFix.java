package de.is2.hibernatefix;

import java.sql.Types;

import org.hibernate.dialect.MySQLDialect;

/**
 * Can be named in database.dialect.
 */
public class MySQLDialectValidationFix extends MySQLDialect {

	public MySQLDialectValidationFix() {
		super();
		
		// hotfix fuer MySQL: ColumnType fuer Boolean - "bit"
		
		registerColumnType(Types.BOOLEAN, "bit");
	}
	
}
