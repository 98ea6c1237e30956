/*
 * Holds one value for a logical column and binds it into an INSERT parameter. setRandomValue picks
 * a value by column-name prefix first and by SQL type after that. setValue takes a value copied
 * from a referred row. setPST chooses the JDBC setter from the value's class, or chooses the SQL
 * NULL type from the column type when the value is null.
 */
package selnevik.blogic.db;

import selnevik.blogic.logical.LogicalColumn;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Random;

public class DBTableColumn {
	
	LogicalColumn theLogicalColumn;
	Object value;

	DBTableColumn(LogicalColumn theLogicalColumn) {
		this.theLogicalColumn = theLogicalColumn;
		value=null;
	}

	void setValue(Object o) {
		value = o;
	}

	void setRandomValue(Random R) throws ParseException {
		// Cleared first, so a column object reused across rows never keeps the previous row's
		// value.
		value = null;
		// e' nullable e lo ha deciso lui
		if (theLogicalColumn.getIsNotNull() == false && R.nextFloat() < 0.1) {
			// A nullable column is null with probability 0.1, drawn before any other choice.
			value = null;
		}// CITTA
		else if (theLogicalColumn.getDisplayedName().toUpperCase().startsWith("CITTA")) {
			// Name prefixes are checked case-insensitively and before types, so a column named
			// citta_nascita gets a city whatever its SQL type.
			value = RandomData.citta[R.nextInt(RandomData.citta.length)];
		}// COGNOME
		else if (theLogicalColumn.getDisplayedName().toUpperCase().startsWith("COGNOME")) {
			value = RandomData.cognomi[R.nextInt(RandomData.cognomi.length)];
		}// NOME
		else if (theLogicalColumn.getDisplayedName().toUpperCase().startsWith("NOME")) {
			value = RandomData.nomi[R.nextInt(RandomData.nomi.length)];
		}// INTEGER
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("integer")) {
			value = Math.abs(R.nextInt());
		}// DATE
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("date")) {
			value = RandomData.randomDate(R);
		}// CHAR(LENGTH)
		else if (theLogicalColumn.getSqlType().startsWith("char")) {
			// Matches only a lower-case "char" prefix. With no length, the string asked for has
			// length 1.
			if (theLogicalColumn.getLength() == null) {
				value = RandomData.randomString(1, R);
			} else {
				value = RandomData.randomString(theLogicalColumn.getLength(), R);
			}
		}// NUMERIC
		else if (theLogicalColumn.getSqlType().startsWith("numeric") || theLogicalColumn.getSqlType().startsWith("decimal")) {
			// Example: precision 5 and scale 2 give digits 3 and a Float in [0, 30).
			int digits = theLogicalColumn.getPrecision() - theLogicalColumn.getScale();
			value = digits * 10 * R.nextFloat();
		}// TIME
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("time")) {
			// Milliseconds within one day, from 0 up to 86,399,999.
			value = new Time(R.nextInt(24 * 60 * 60 * 1000));
		}
		// BOOLEAN
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("boolean")) {
			value = true;
			if (R.nextFloat() < 0.5) {
				value = false;
			}
		}// TIMESTAMP
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("timestamp")) {
			value = new Timestamp(RandomData.randomDate(R).getTime());
		}
		// ALTRI TIPI CON LUNGHEZZA: STRINGA RANDOM
		else if (theLogicalColumn.getLength() != null) {
			// Example: length 10 passes the bounds 5 and 10 to RandomData.randomString. Columns
			// with no length and no matching type stay null.
			value = RandomData.randomString(theLogicalColumn.getLength() / 2, theLogicalColumn.getLength(), R);
		}
	}

	/**
	 * Picks the java.sql.Types code from the column's SQL type. Numeric and decimal match by
	 * prefix, so numeric(8,2) counts, and anything unmatched is sent as VARCHAR.
	 */
	private void setNull(PreparedStatement pst, int index) throws SQLException {
		if (theLogicalColumn.getSqlType().equalsIgnoreCase("date")) {
			pst.setNull(index, java.sql.Types.DATE);
		}
		else if (theLogicalColumn.getSqlType().startsWith("numeric")) {
			pst.setNull(index, java.sql.Types.NUMERIC);
		}
		else if (theLogicalColumn.getSqlType().startsWith("decimal")) {
			pst.setNull(index, java.sql.Types.DECIMAL);
		}
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("integer")) {
			pst.setNull(index, java.sql.Types.INTEGER);
		}
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("time")) {
			pst.setNull(index, java.sql.Types.TIME);
		}
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("boolean")) {
			pst.setNull(index, java.sql.Types.BOOLEAN);
		}
		else if (theLogicalColumn.getSqlType().equalsIgnoreCase("timestamp")) {
			pst.setNull(index, java.sql.Types.TIMESTAMP);
		}
		else {
			pst.setNull(index, java.sql.Types.VARCHAR);
		}
	}

	/**
	 * Dispatches by the value's runtime class first. Only date, time and timestamp objects reach
	 * the SQL type tests, and a value of any other class is printed by class name and not bound.
	 */
	void setPST(PreparedStatement pst, int index) throws SQLException {
		if (value == null) {
			setNull(pst, index);
		} else if (value instanceof Integer) {
			pst.setInt(index, (Integer) value);
		}else 	if (value instanceof BigInteger) {
			// An unsigned bigint can pass the range of int and of long, so it is bound whole.
			pst.setBigDecimal(index, new BigDecimal((BigInteger) value));
		} else if (value instanceof Float) {
			pst.setFloat(index, (Float) value);
		} else if (value instanceof Boolean) {
			pst.setBoolean(index, (Boolean) value);
		}else if (value instanceof String) {
			pst.setString(index, (String) value);
		} else 	if(theLogicalColumn.getSqlType().equalsIgnoreCase("timestamp")) {
			pst.setTimestamp(index, (Timestamp) value);
		} else 	if(theLogicalColumn.getSqlType().equalsIgnoreCase("date")) {
			// Converts the date to java.sql.Date through its milliseconds.
			pst.setDate(index, new Date( ((java.util.Date)value).getTime()) );
		}else 	if(theLogicalColumn.getSqlType().equalsIgnoreCase("time")) {
			pst.setTime(index, new Time(((Time)value).getTime()));
		}else {
			System.out.println(value.getClass().getSimpleName());
		}
	}

	@Override
	public String toString() {
		return theLogicalColumn.getDisplayedName() + " " + theLogicalColumn.getIsNotNull();
	}

}
