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

public class DBMySQL extends DB {

	public DBMySQL(String dbName, String user, String pwd) throws MyException {
		this.dbName = dbName;
		this.user = user;
		this.pwd = pwd;
		try {
			// connectionString keeps only the server part; dbName is appended when connecting.
			connectionString = "jdbc:mysql://localhost:3306/";
			conn = DriverManager.getConnection(connectionString + dbName, user, pwd);
			toBePopulated = new TreeSet<String>();
		} catch (SQLException e) {
			throw new MyException(e.getMessage());
		}
	}

	private void dropTables(LogicalSchema theLSchema) throws MyException {
		try (Statement stmt = conn.createStatement()) {
			// Foreign-key checks are off so tables can be dropped in any order. If a drop throws,
			// the setting stays 0 on this connection.
			stmt.executeUpdate("SET FOREIGN_KEY_CHECKS = 0");
			for (LogicalTable theLT : theLSchema.getTheLogicalTables()) {
				stmt.executeUpdate("DROP TABLE IF EXISTS " + theLT.getDisplayedName());
			}
			stmt.executeUpdate("SET FOREIGN_KEY_CHECKS = 1");
		} catch (SQLException e) {
			throw new MyException(e.getMessage());
		}
	}

	@Override
	public void createTables(LogicalSchema theLSchema) throws MyException {
		dropTables(theLSchema);
		Set<String> solved = new TreeSet<String>();
		// Keyed by internal name, so names must be unique across tables and VIRs. LinkedHashMap
		// keeps creation order the same as schema order.
		Map<String, BLObject> allObjects = new LinkedHashMap<String, BLObject>();

		// Retrive tutte le tabelle e i vir
		for (LogicalTable theLT : theLSchema.getTheLogicalTables()) {
			allObjects.put(theLT.getInternalName(), theLT);
			for (LogicalVIR lv : theLT.getTheVIRs()) {
				allObjects.put(lv.getInternalName(), lv);
			}
		}
		try (Statement stmt = conn.createStatement()) {
			// crea a ciclo finche' risolte non cresce piu'
			int nOfSolved = 0;
			// Fixed point: a table is created once every table it refers to is solved. Its VIRs
			// are marked solved with it and get no separate ALTER TABLE.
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
						stmt.executeUpdate(theLT.toSQLString());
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
				stmt.executeUpdate(theLT.toSQLString(solved));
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
				// The trailing comma of the reference is cut, as in DBPostgreSQL.toSQLString.
				String theFK = theLV.toSQLString();
				stmt.executeUpdate("ALTER TABLE " + theLV.getSourceTable().getDisplayedName() + " ADD CONSTRAINT "
						+ theLV.getInternalName() + " " + theFK.substring(0, theFK.length() - 1));
			}
		} catch (SQLException e) {
			throw new MyException(e.getMessage());
		}
	}
}
