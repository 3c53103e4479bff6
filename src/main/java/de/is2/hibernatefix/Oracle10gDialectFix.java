package de.is2.hibernatefix;

import java.sql.Types;

import org.hibernate.dialect.Oracle10gDialect;

public class Oracle10gDialectFix extends Oracle10gDialect {

	public Oracle10gDialectFix() {
		super();
		
		// hotfix fuer Oracle: lange Texte und VARCHAR2 ueber 4000 Zeichen als CLOB
		
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.LONGNVARCHAR, "clob");
		// Example: length 4000 gives varchar2(4000), while 4001 falls through to clob.
		registerColumnType(Types.VARCHAR, 4000, "varchar2($l)");
		registerColumnType(Types.VARCHAR, "clob");
		
		// Umpatchen von double -> float
		registerColumnType(Types.DOUBLE, "float");
	}
}
