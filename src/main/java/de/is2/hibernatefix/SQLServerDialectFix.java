/*
 * Extends the SQL Server dialect: VARCHAR up to 255 characters keeps varchar($l), while longer
 * ones, such as a 300-character column, become text. FLOAT and DOUBLE map to float, and BOOLEAN
 * maps to bit.
 */
package de.is2.hibernatefix;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

public class SQLServerDialectFix extends SQLServerDialect {

	public SQLServerDialectFix() {
		super();
		
		// hotfix fuer SQLServer: VARCHAR ueber 255 Zeichen als TEXT
		
		registerColumnType( Types.VARCHAR, 255, "varchar($l)" );
		registerColumnType( Types.VARCHAR, "text" );

		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.DOUBLE, "float");
		
		registerColumnType(Types.BOOLEAN, "bit");
	}
	
}
