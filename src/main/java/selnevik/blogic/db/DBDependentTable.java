/*
 * Fills a table that has foreign keys (VIRs) with rows whose referencing columns copy values from
 * a random row of each referred table and whose other columns get random values. The constructor
 * loads the referred tables into memory and prepares one INSERT. insertARow binds its parameters
 * in the same column order the constructor listed them. populate calls insertARow until enough
 * rows are in or too many inserts have failed.
 */
package selnevik.blogic.db;

import selnevik.blogic.logical.LogicalColumn;
import selnevik.blogic.logical.LogicalTable;
import selnevik.blogic.logical.LogicalVIR;
import selnevik.gui.MyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class DBDependentTable {

	/**
	 * Keyed by the referred table's display name, so a table referred to by several VIRs is loaded
	 * only once.
	 */
	private Map<String, InMemoryTable> referredTables;
	private PreparedStatement insertPST;
	private LogicalTable theLogicalTable;

	// CONSTRUCTOR
	public DBDependentTable(LogicalTable theLogicalTable, Connection conn) throws MyException, SQLException {
		this.theLogicalTable = theLogicalTable;
		referredTables = new TreeMap<String, InMemoryTable>();
		// carica tutte le tabelle che devono essere referenziate
		for (LogicalVIR lv : theLogicalTable.getTheVIRs()) {
			// gia' presente
			if (referredTables.containsKey(lv.getReferredTable().getDisplayedName())) {
				continue;
			}
			referredTables.put(lv.getReferredTable().getDisplayedName(), new InMemoryTable(lv.getReferredTable(), conn));
		}
		
		// prima le colonne referencing, poi le restanti
		StringBuilder theQuery=new StringBuilder("INSERT INTO ");
		theQuery.append(theLogicalTable.getDisplayedName()).append("(");
		Set<String> temp=new LinkedHashSet<String>();
		for(LogicalVIR lv : theLogicalTable.getTheVIRs()){
			for(LogicalColumn lc:lv.getReferencingColumns()){
				theQuery.append(lc.getDisplayedName()).append(", ");
				temp.add(lc.getDisplayedName());
			}
		}
        // SERIAL columns are left out so the DBMS generates them, as in DBIndependentTable.
        int nOfCols=temp.size();
        // Example: a VIR from Visita(paz) to Paziente, plus columns id SERIAL and data, gives
        // INSERT INTO Visita(paz, data) VALUES (?, ?).
        for(LogicalColumn lc:theLogicalTable.getTheColumns().values()){
            if(temp.contains(lc.getDisplayedName()) || lc.getSqlType().equalsIgnoreCase("SERIAL")){continue;}
            theQuery.append(lc.getDisplayedName()).append(", ");
            nOfCols++;
        }
        theQuery.setLength(theQuery.length()-2);
        // aggiunge i VALUES
        theQuery.append(") VALUES (");
        // There is one placeholder per listed column. This matches only if each referencing column
        // belongs to the table and appears in a single VIR.
        for (int i = 0; i < nOfCols; i++) {
            theQuery.append("?, ");
        }
        theQuery.setLength(theQuery.length()-2);
        theQuery.append(")");
        insertPST = conn.prepareStatement(theQuery.toString());
	}

	public void populate(Random R, int nRows) throws ParseException, SQLException {
		int inserted = 0;
		// Stops after nRows successful inserts or after 100 failed ones, counted in total rather
		// than in a row. A failing insert, such as a duplicate key, is dropped and another random
		// row is tried, so the table can end up with fewer than nRows rows.
		int maxReps = 0;
		while (inserted < nRows && maxReps < 100) {
			try {
				insertARow(R);
				inserted++;
			} catch (SQLException ex) {
				maxReps++;
			}
		}
	}

	public void insertARow(Random R) throws ParseException, SQLException {
		int i = 1, l;
		LogicalColumn referencingCol, referredCol;
		DBTableColumn tc;
		Set<String> temp=new LinkedHashSet<String>();
		for (LogicalVIR lv : theLogicalTable.getTheVIRs()) {
			// potrebbe essere vuota
			if (referredTables.get(lv.getReferredTable().getDisplayedName()).getTheRows().isEmpty()) {
				continue;
			}
			// seleziona un record
			referredTables.get(lv.getReferredTable().getDisplayedName()).setRandomROW(R);
			// Column l of the referencing list takes its value from column l of the referred list,
			// read from the row just picked, so every part of a multi-column key comes from the
			// same referred row. i carries the parameter index across all VIRs.
			for (l = 0; l < lv.getReferencingColumns().size(); l++) {
				referencingCol = lv.getReferencingColumns().get(l);
				referredCol = lv.getReferredColumns().get(l);
				tc = new DBTableColumn(referencingCol);
				tc.setValue(referredTables.get(lv.getReferredTable().getDisplayedName()).getAnObject(referredCol
						.getDisplayedName()));
				tc.setPST(insertPST, i);
				i++;
				temp.add(referencingCol.getDisplayedName());
			}
		}
        // Uses the same order and the same skips as the column list built in the constructor, so
        // each index i lines up with its placeholder.
        for(LogicalColumn lc:theLogicalTable.getTheColumns().values()){
            if(temp.contains(lc.getDisplayedName()) || lc.getSqlType().equalsIgnoreCase("SERIAL")){continue;}
            tc=new DBTableColumn(lc);
            tc.setRandomValue(R);
            tc.setPST(insertPST, i);
            i++;
        }
		insertPST.executeUpdate();
	}
	
	
}
