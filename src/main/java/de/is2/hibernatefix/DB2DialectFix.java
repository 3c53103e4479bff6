package de.is2.hibernatefix;

import java.sql.Types;

import org.hibernate.dialect.DB2Dialect;

public class DB2DialectFix extends DB2Dialect {
	
	public DB2DialectFix() {
		super();
		
		// hotfix fuer DB2: lange Texte und VARCHAR ueber 255 Zeichen als CLOB
		
		registerColumnType( Types.LONGVARCHAR, "clob" );
		registerColumnType( Types.LONGNVARCHAR, "clob" );
		// Lengths up to 255 become varchar; longer ones fall through to clob. Example: 255 gives
		// varchar(255), 300 gives clob.
		registerColumnType( Types.VARCHAR, 255, "varchar($l)" );
		registerColumnType( Types.VARCHAR, "clob" );
		
		registerColumnType(Types.FLOAT, "double");
		registerColumnType(Types.DOUBLE, "double");
	}
	
}
