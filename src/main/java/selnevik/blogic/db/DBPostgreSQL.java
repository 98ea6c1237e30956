package selnevik.blogic.db;

import selnevik.blogic.BLObject;
import selnevik.blogic.logical.LogicalSchema;
import selnevik.blogic.logical.LogicalTable;
import selnevik.blogic.logical.LogicalVIR;
import selnevik.gui.MyException;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DBPostgreSQL extends DB {

	public DBPostgreSQL(String dbName, String user, String pwd) throws MyException {
		this.dbName = dbName;
		this.user = user;
		this.pwd = pwd;
		try {
			// connectionString keeps only the server part; dbName is appended when connecting.
			connectionString = "jdbc:postgresql://localhost/";
			conn = DriverManager.getConnection(connectionString + dbName, user, pwd);
			toBePopulated = new TreeSet<String>();
		} catch (SQLException e) {
			throw new MyException(e.getMessage());
		}
	}

	@Override
	public void createTables(LogicalSchema theLSchema) throws MyException {
		// creates theLSchema
		try (Statement stmt = getConn().createStatement()) {
			// The whole multi-statement script is sent in one call. The PostgreSQL JDBC driver
			// accepts statements separated by ';'.
			stmt.executeUpdate(toSQLString(theLSchema));
		} catch (SQLException e) {
			throw new MyException(e.getMessage());
		}
	}

	/**
	 * Builds the full script without a connection: drops, then tables in dependency order, then
	 * constraints for cycles.
	 */
	public static String toSQLString(LogicalSchema theLSchema) {
		StringBuilder result = new StringBuilder();
		Set<String> solved = new TreeSet<String>();
		Map<String, BLObject> allObjects = new LinkedHashMap<String, BLObject>();

		// Drop tutte le tabelle
		for (LogicalTable theLT : theLSchema.getTheLogicalTables()) {
			// CASCADE also removes foreign keys of other tables pointing here, so drop order does
			// not matter. IF EXISTS covers a first run.
			result.append("DROP TABLE IF EXISTS " + theLT.getDisplayedName() + " CASCADE;\n");
		}
		result.append("\n");

		// Retrive tutte le tabelle e i vir
		for (LogicalTable theLT : theLSchema.getTheLogicalTables()) {
			allObjects.put(theLT.getInternalName(), theLT);
			for (LogicalVIR lv : theLT.getTheVIRs()) {
				allObjects.put(lv.getInternalName(), lv);
			}
		}

		// crea a ciclo finche' risolte non cresce piu'
		int nOfSolved = 0;
		// Same fixed point as in createTables for MySQL: a table is emitted once all its referred
		// tables are solved, and its VIRs count as solved.
		do {
			// salva la cardinalita' delle risolte
			nOfSolved = solved.size();
			// scorrere le tabelle e vedere se sono stati gia' chieste quelle referred
			for (BLObject o : allObjects.values()) {
				// se e' stata risolta salta
				if (solved.contains(o.getInternalName())) {
					continue;
				}
				// se non e' una tabella salta
				if (!(o instanceof LogicalTable)) {
					continue;
				}
				LogicalTable theLT = (LogicalTable) o;
				// controlla se le referred sono state risolte e se si' crea la tabella
				if (solved.containsAll(theLT.getReferredTables())) {
					result.append(theLT.toSQLString()).append("\n");
					// aggiunge tabella e vir alle risolte
					solved.add(theLT.getInternalName());
					for (LogicalVIR lv : theLT.getTheVIRs()) {
						solved.add(lv.getInternalName());
					}
				}
			}
		} while (nOfSolved != solved.size());

		// crea le tabelle restanti ed i relativi vir
		for (BLObject o : allObjects.values()) {
			// se e' stata risolta salta
			if (solved.contains(o.getInternalName())) {
				continue;
			}
			// se non e' una tabella salta
			if (!(o instanceof LogicalTable)) {
				continue;
			}
			LogicalTable theLT = (LogicalTable) o;
			// ATTENZIONE passa la lista delle tabelle risolte
			result.append(theLT.toSQLString(solved)).append("\n");
		}

		// CREA I VINCOLI
		for (BLObject o : allObjects.values()) {
			// se e' stata risolta salta
			if (solved.contains(o.getInternalName())) {
				continue;
			}
			// se non e' un vir salta
			if (!(o instanceof LogicalVIR)) {
				continue;
			}
			LogicalVIR theLV = (LogicalVIR) o;
			result.append("ALTER TABLE ").append(theLV.getSourceTable().getDisplayedName()).append(" ADD CONSTRAINT ")
					.append(theLV.getInternalName()).append(" ").append(theLV.toSQLString());
			// One character is cut from the end of the constraint text before the statement is
			// closed with ';'.
			result.setLength(result.length() - 1);
			result.append(";\n");
		}

		return result.toString();
	}
}
