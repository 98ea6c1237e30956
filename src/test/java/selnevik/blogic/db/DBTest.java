/*
 * Tests the database back ends against live servers. Each test builds a logical schema from the
 * Company fixture for one SQL dialect, creates its tables through createTables, may fill them
 * through populateDB with a seeded Random, and checks row counts through getVolumes. Before use,
 * the PostgreSQL and MariaDB databases are dropped and created again over a connection to the
 * database test, so every run starts from empty tables. Derby gets a folder of its own on each
 * run.
 */
package selnevik.blogic.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import selnevik.blogic.Company;
import selnevik.blogic.conceptual.ConceptualEntity;
import selnevik.blogic.logical.LogicalSchema;
import selnevik.blogic.logical.LogicalTable;
import selnevik.gui.MyException;

/**
 * Runs against the servers on this machine: PostgreSQL and MariaDB, each in a database that the
 * test makes anew from the database test; Derby embedded, in a new folder under target/.
 */
class DBTest {

    /** Creates the tables on a new database and again on the same one; every table is there, empty. */
    static void createsTablesTwice(DB db, LogicalSchema ls) throws MyException {
        // The first call works on an empty database, and the second on the same database must not
        // fail on tables that already exist.
        db.createTables(ls);
        db.createTables(ls);
        // The expected map has one entry per table, keyed by displayed name, with a count of zero.
        // Map equality ignores order, so the LinkedHashMap only keeps it readable.
        Map<String, Integer> empty = new LinkedHashMap<>();
        for (LogicalTable t : ls.getTheLogicalTables()) {
            empty.put(t.getDisplayedName(), 0);
        }
        assertEquals(empty, db.getVolumes(ls));
    }

    /**
     * Uses the database test only to drop and create dbName, then returns a second connection
     * opened on the new database. dbName is joined unquoted into the SQL, so it must be a plain
     * identifier.
     */
    static DB newPostgreSQL(String dbName) throws MyException, SQLException {
        DB server = new DBPostgreSQL("test", "postgres", "");
        server.getConn().createStatement().executeUpdate("DROP DATABASE IF EXISTS " + dbName);
        server.getConn().createStatement().executeUpdate("CREATE DATABASE " + dbName);
        return new DBPostgreSQL(dbName, "postgres", "");
    }

    /**
     * Follows the same steps as newPostgreSQL, for MariaDB through the MySQL back end as user
     * root.
     */
    static DB newMariaDB(String dbName) throws MyException, SQLException {
        DB server = new DBMySQL("test", "root", "");
        server.getConn().createStatement().executeUpdate("DROP DATABASE IF EXISTS " + dbName);
        server.getConn().createStatement().executeUpdate("CREATE DATABASE " + dbName);
        return new DBMySQL(dbName, "root", "");
    }

    @Test
    void createsTablesOnPostgreSQL() throws Exception {
        createsTablesTwice(newPostgreSQL("backend_create"), new LogicalSchema(Company.solved(), null, "PostgreSQL"));
    }

    @Test
    void createsTablesOnMariaDBWithAReferenceCycle() throws Exception {
        createsTablesTwice(newMariaDB("backend_create"), new LogicalSchema(Company.solved(), null, "MySQL"));
    }

    @Test
    void fillsATableThatRefersToASerialKeyPastTheIntRangeOnMariaDB() throws Exception {
        ConceptualEntity purchase = Company.entity("Purchase", Company.attr("pno", "1", "1", "serial"), Company.attr("total", "1", "1", "integer"));
        ConceptualEntity item = Company.entity("Item", Company.attr("ino", "1", "1", "integer"));
        LogicalSchema ls = new LogicalSchema(Company.restructure(new ConceptualEntity[] {purchase, item},
                Company.relationship("Of", Company.link("of_item", item, "1", "1", null), Company.link("of_purchase", purchase, "0", "N", null))),
                null, "MySQL");
        DB db = newMariaDB("backend_fill");
        db.createTables(ls);
        // Starting Purchase's auto-increment at 3000000000, above the signed int limit of
        // 2147483647, makes every generated pno too large for an int. Filling Item, which refers
        // to Purchase, then needs a foreign-key column wide enough, such as the bigint unsigned
        // shown for MySQL in LogicalTest.
        db.getConn().createStatement().executeUpdate("ALTER TABLE Purchase AUTO_INCREMENT = 3000000000");
        db.populateDB(new Random(1), ls);
        // With seed 1, populateDB writes 100 rows to each of the two tables.
        assertEquals(Map.of("Purchase", 100, "Item", 100), db.getVolumes(ls));
    }

    @Test
    void aConnectionErrorIsAMyExceptionWithTheServersMessage() {
        // No test creates backend_missing, so opening it fails, and the server's message must name
        // the database.
        MyException e = assertThrows(MyException.class, () -> new DBMySQL("backend_missing", "root", ""));
        assertTrue(e.getMessage().contains("backend_missing"), e.getMessage());
    }

    @Test
    void createsTablesOnDerby() throws Exception {
        // The nanosecond clock gives a new folder name on each run, so Derby starts with no
        // tables.
        DB db = new DBDerby("target/derby/" + System.nanoTime(), "app", "");
        createsTablesTwice(db, new LogicalSchema(Company.solved("integer"), null, "Derby"));
    }

    @Test
    void fillsEveryTableOutsideAReferenceCycle() throws Exception {
        LogicalSchema ls = new LogicalSchema(Company.solved(), null, "PostgreSQL");
        DB db = newPostgreSQL("backend_fill");
        db.createTables(ls);
        db.populateDB(new Random(1), ls);
        // Department refers to Employee and Employee refers to Department, and the remaining
        // tables in this set refer into that pair, so populateDB leaves all of them for later.
        // Project, Building and Room are filled.
        assertEquals(Set.of("Department", "Employee", "Sponsors", "WorksOn", "phone", "skill"), db.getToBePopulated());
        Map<String, Integer> volumes = db.getVolumes(ls);
        assertEquals(100, volumes.get("Project"), "with null timestamps");
        assertEquals(100, volumes.get("Building"));
        assertEquals(100, volumes.get("Room"), "with a serial column beside a foreign key");
        assertEquals(0, volumes.get("Employee"));
    }
}
