/*
 * Abstract base for a JDBC database that holds the connection and credentials, leaving table
 * creation to each subclass. populateDB fills every table of a logical schema with random rows,
 * parents before children: tables without foreign keys through DBIndependentTable, the others
 * through DBDependentTable. getVolumes counts the rows of each schema table afterwards.
 * SQLException and ParseException come back to the caller as MyException carrying only the
 * original message.
 */
package selnevik.blogic.db;

import selnevik.blogic.logical.LogicalSchema;
import selnevik.blogic.logical.LogicalTable;
import selnevik.blogic.logical.LogicalVIR;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public abstract class DB implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Opened by the subclass constructor; every statement here, and those of the table fillers,
     * runs on it.
     */
    protected Connection conn;
    protected String connectionString;
    protected String dbName;
    protected String user;
    protected String pwd;
    /**
     * Display names of the schema tables that the last populateDB call could not fill. It must be
     * created before populateDB runs, as the subclass constructors do.
     */
    protected Set<String> toBePopulated;

    public abstract void createTables(LogicalSchema theLSchema) throws MyException;

    ///////////////////////
    //
    // POPULATE-DB     //
    //////////////////////
    public void populateDB(Random R, LogicalSchema theLSchema) throws MyException {
        try {
            // Starts from every table and loses each one as it is filled, so what remains names
            // the tables that no pass could reach.
            toBePopulated.clear();
            Set<String> populated = new TreeSet<String>();
            Set<String> referredTables = new TreeSet<String>();
            for (LogicalTable lt : theLSchema.getTheLogicalTables()) {
                toBePopulated.add(lt.getDisplayedName());
            }
            // ripete finche' il numero di tabelle popolate non cresce piu'
            int nPopulated;
            // Repeats passes until one fills nothing new. Example with A referring to B: pass 1
            // skips A because B is not yet filled, then fills B; pass 2 fills A; pass 3 fills
            // nothing and the loop ends. Tables caught in a reference cycle are never filled.
            do {
                nPopulated = populated.size();
                for (LogicalTable lt : theLSchema.getTheLogicalTables()) {
                    if (populated.contains(lt.getDisplayedName())) {
                        continue;
                    }
                    boolean hasBeenPopulated = false;
                    // calcola la lista delle tabelle referred
                    referredTables.clear();
                    for (LogicalVIR lvir : lt.getTheVIRs()) {
                        referredTables.add(lvir.getReferredTable().getDisplayedName());
                    }
                    // lt non ha chiavi esterne
                    if (referredTables.isEmpty()) {
                        DBIndependentTable dt = new DBIndependentTable(lt, getConn());
                        dt.populate(R, 100);
                        hasBeenPopulated = true;
                    } else if (populated.containsAll(referredTables)) {
                        // populates lt
                        DBDependentTable dt = new DBDependentTable(lt, getConn());
                        // A table with foreign keys waits until every table it refers to has rows
                        // to copy key values from. Either kind of table is asked for 100 rows.
                        dt.populate(R, 100);
                        hasBeenPopulated = true;
                    }
                    if (hasBeenPopulated) {
                        try (Statement st = conn.createStatement();
                                ResultSet rst = st.executeQuery("select count(*) from " + lt.getDisplayedName())) {
                            rst.next();
                        }
                        populated.add(lt.getDisplayedName());
                        toBePopulated.remove(lt.getDisplayedName());
                    }
                }
            } while (nPopulated != populated.size());
            // Runs once, after every table that could be filled has been filled.
            if (dbName.equals("FlowerDB")) {
                conn.createStatement().executeUpdate("update Paziente set cogRicerca=upper(cognome)");
            }
        } catch (SQLException | ParseException ex) {
            throw new MyException(ex.getMessage());
        }
    }

    ///////////////////////
    //
    // GET-VOLUMES    //
    //////////////////////
    public Map<String, Integer> getVolumes(LogicalSchema theLSchema) throws MyException {
        try {
            // Keeps the schema's table order. A table missing from the database raises
            // SQLException, which is wrapped like the others.
            Map<String, Integer> result = new LinkedHashMap<String, Integer>();
            for (LogicalTable lt : theLSchema.getTheLogicalTables()) {
                try (Statement st = conn.createStatement();
                        ResultSet rst = st.executeQuery("SELECT COUNT(*) FROM " + lt.getDisplayedName())) {
                    rst.next();
                    result.put(lt.getDisplayedName(), rst.getInt(1));
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new MyException(ex.getMessage());
        }
    }

    /**
     * @return the conn
     */
    public Connection getConn() {
        return conn;
    }

    /**
     * @return the toBePopulated
     */
    public Set<String> getToBePopulated() {
        return toBePopulated;
    }

    /**
     * @return the dbName
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the pwd
     */
    public String getPwd() {
        return pwd;
    }
}
