/*
 * Checks how the Company restructured schema is translated into a logical PostgreSQL schema: the
 * order of its tables, their columns with SQL types, their keys and references (VIRs), and the
 * SQL, XML and HTML writers built on top of them. The constructor builds the schema once for each
 * test instance. The helpers table, columns, parse, html and cellsPerRow turn objects into lists
 * or strings that assertions can compare. The XML test wraps toXMLString output with its DTD,
 * parses it with validation, and reads it back into new objects to compare with the originals.
 */
package selnevik.blogic.logical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import selnevik.blogic.BLObject;
import selnevik.blogic.Company;
import selnevik.blogic.db.DBPostgreSQL;
import selnevik.blogic.restructured.RestructuredEntity;
import selnevik.blogic.restructured.RestructuredRelationship;
import selnevik.blogic.restructured.RestructuredSchema;
import selnevik.gui.MyException;

class LogicalTest {

    /**
     * JUnit Jupiter creates one test instance per method by default, so no test sees another's
     * schema.
     */
    private final LogicalSchema ls;

    LogicalTest() throws MyException {
        ls = new LogicalSchema(Company.solved(), null, "PostgreSQL");
    }

    /**
     * Looks up a table by internal name, such as "employee" or a generated "R0skill", and casts
     * the result.
     */
    LogicalTable table(String internalName) {
        return (LogicalTable) ls.getABLObject(internalName);
    }

    /**
     * Each entry is the displayed name and SQL type joined by a space, such as "eno serial", in
     * the iteration order of the column map.
     */
    static List<String> columns(LogicalTable t) {
        List<String> names = new ArrayList<>();
        for (LogicalColumn c : t.getTheColumns().values()) {
            names.add(c.getDisplayedName() + " " + c.getSqlType());
        }
        return names;
    }

    @Test
    void translatesEntitiesAndRelationshipsToTablesKeysAndReferences() throws MyException {
        List<String> tables = new ArrayList<>();
        ls.getTheLogicalTables().forEach(t -> tables.add(t.getDisplayedName()));
        // Multi-valued attributes become the phone and skill tables. Relationships translated as
        // references, such as WorksIn and Manages, get no table of their own.
        assertEquals(List.of("phone", "skill", "Building", "Department", "Employee", "Project", "Room", "Sponsors", "WorksOn"), tables);
        assertEquals(Set.of("visitor"), ls.getUnsolvedObjs(), "no primary identifier");

        LogicalTable emp = table("employee");
        // The last two columns are foreign keys named after the table they refer to: Employee for
        // the employee's supervisor, which refers to the same table, and Department.
        assertEquals(List.of("eno serial", "ename varchar(30)", "street varchar(30)", "city varchar(20)",
                "Employee integer", "Department integer"), columns(emp));
        assertEquals("id0", emp.getPKey());
        assertEquals(Set.of("department", "employee"), emp.getReferredTables());
        assertEquals(2, table("department").getTheKeys().size(), "primary and unique");
        // Room holds no building column of its own. Building varchar(20) is Building's key carried
        // in, and it refers to the bname column, as the next assertions check.
        assertEquals(List.of("Building varchar(20)", "rnum serial"), columns(table("room")));
        assertEquals(2, table("room").getTheKeys().get("id0").size(), "weak: the building's key and its own");
        LogicalVIR ref = table("room").getTheVIRs().iterator().next();
        assertEquals("bname", ref.getReferredColumns().get(0).getDisplayedName());
        // R0skill is the table made from the solved composed attribute skill, and it carries a
        // reference to Employee.
        assertEquals(List.of("skname varchar(20)", "level integer", "Employee integer"), columns(table("R0skill")));
        assertEquals(List.of("Project integer", "Department integer"), columns(table("sponsors")));
        assertEquals(1, table("sponsors").getTheKeys().get(table("sponsors").getPKey()).size(), "1-N: the N side's key");
        assertEquals(List.of("hours integer", "Employee integer", "Project integer"), columns(table("workson")));
        assertTrue(ls.toString().contains("  Room(Building,rnum) {id0=[OID1, rnum]}\n"));

        LogicalSchema mysql = new LogicalSchema(Company.solved(), null, "MySQL");
        // In the MySQL dialect, a reference to a serial key becomes bigint unsigned. Here it is
        // the second column of WorksOn.
        assertEquals("Employee bigint unsigned", columns((LogicalTable) mysql.getABLObject("workson")).get(1));
    }

    @Test
    void solvedMultiValuedAttributeIsNoColumnOfItsEntity() {
        assertFalse(table("employee").getTheColumns().containsKey("phone"));
        assertTrue(table("R0phone").getTheColumns().containsKey("phone"));
    }

    @Test
    void writesTheSqlOfTablesAndOfTheSchema() {
        // Every column is written not null, and the key clauses come before the foreign keys.
        assertEquals("CREATE TABLE Room (\n Building varchar(20) not null,\n rnum serial not null,\n PRIMARY KEY(Building, rnum),\n"
                + " FOREIGN KEY (Building) REFERENCES Building(bname));\n", table("room").toSQLString());
        assertTrue(table("department").toSQLString().contains(" PRIMARY KEY(dno),\n UNIQUE(dname),\n FOREIGN KEY (Employee) REFERENCES Employee(eno));"));

        // toSQLString(solved) adds to solved each table it writes and each reference it emits, and
        // skips any foreign key whose target is not yet in solved. Department, written first,
        // therefore gets none. Employee, written next, gets both of its references, and solved
        // ends up holding su_supervisor and wi_dept but not ma_emp.
        Set<String> solved = new TreeSet<>();
        assertFalse(table("department").toSQLString(solved).contains("FOREIGN KEY"), "Employee is not created yet");
        String employee = table("employee").toSQLString(solved);
        assertTrue(employee.endsWith(" FOREIGN KEY (Employee) REFERENCES Employee(eno),\n FOREIGN KEY (Department) REFERENCES Department(dno));\n"));
        assertEquals(Set.of("department", "employee", "su_supervisor", "wi_dept"), solved);

        // The script starts by dropping tables with CASCADE and creates each referred table before
        // the tables that refer to it. It ends with an ALTER TABLE that adds the reference which
        // closes the Department–Employee cycle.
        String script = DBPostgreSQL.toSQLString(ls);
        assertTrue(script.startsWith("DROP TABLE IF EXISTS phone CASCADE;\n"));
        assertTrue(script.indexOf("CREATE TABLE Building") < script.indexOf("CREATE TABLE Room"));
        assertTrue(script.indexOf("CREATE TABLE Department") < script.indexOf("CREATE TABLE Employee"));
        assertTrue(script.endsWith("ALTER TABLE Department ADD CONSTRAINT ma_emp FOREIGN KEY (Employee) REFERENCES Employee(eno);\n"),
                "the reference that closes the cycle");
    }

    /**
     * Validation is switched on only when the text starts with a DOCTYPE. The handler rethrows
     * validation errors, so a document that breaks its DTD fails the test instead of being parsed
     * anyway.
     */
    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(xml.startsWith("<!DOCTYPE"));
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void writesXmlThatItsDtdAcceptsAndReadsItBack() throws Exception {
        // The DTD is written inline in the DOCTYPE, and the tables' XML goes inside a
        // LogicalSchema root element.
        String xml = "<!DOCTYPE LogicalSchema [" + LogicalSchema.getLogicalDTD() + "]>\n<LogicalSchema longOID=\"10\">\n"
                + ls.toXMLString(" ", " ") + "</LogicalSchema>";
        LogicalSchema read = new LogicalSchema(parse(xml), "PostgreSQL");
        assertEquals(ls.getTheLogicalTables().size(), read.getTheLogicalTables().size());
        for (LogicalTable t : ls.getTheLogicalTables()) {
            LogicalTable r = (LogicalTable) read.getABLObject(t.getInternalName());
            assertEquals(t.getDisplayedName(), r.getDisplayedName());
            assertEquals(columns(t), columns(r));
            // columns() compares only names and types, so the not-null flags are compared
            // separately, in column order.
            assertEquals(t.getTheColumns().values().stream().map(LogicalColumn::getIsNotNull).toList(),
                    r.getTheColumns().values().stream().map(LogicalColumn::getIsNotNull).toList());
        }

        RestructuredSchema rs = Company.solved();
        RestructuredEntity dept = (RestructuredEntity) rs.getABLObject("department");
        String entityXml = dept.toXMLString("", " ");
        // The expected text includes a space before '=' because it must match the writer's output
        // character for character.
        assertTrue(entityXml.contains("<PrimaryIdentifier name =\"id0\"/>"));
        assertTrue(entityXml.contains("internalName=\"dname\" displayedName=\"dname\" minCard=\"1\" maxCard=\"1\" "
                + "sourceObjInternalName=\"dname\" splittedIdNames=\"id1\"/>"));
        // The entity's XML gets its own DOCTYPE and is validated. The relationship's XML at the
        // end of this test has no DOCTYPE, so it is parsed without validation.
        RestructuredEntity readEntity = new RestructuredEntity(parse("<!DOCTYPE RestructuredEntity [" + RestructuredEntity.getDTD() + "]>" + entityXml));
        assertEquals(List.of("Department", "department"), List.of(readEntity.getDisplayedName(), readEntity.getInternalName()));

        RestructuredRelationship worksOn = (RestructuredRelationship) rs.getABLObject("workson");
        String relXml = worksOn.toXMLString("", " ");
        assertTrue(relXml.contains("<RestructuredSimpleAttribute internalName=\"hours\""));
        assertEquals("WorksOn", new RestructuredRelationship(parse(relXml)).getDisplayedName());
    }

    /**
     * toHTMLStringBuilder builds the HTML inside the object, and getResult returns it, so the two
     * calls must stay in this order.
     */
    static String html(BLObject o) {
        o.toHTMLStringBuilder();
        return o.getResult();
    }

    /** The number of cells of each row after the head row. */
    static List<Integer> cellsPerRow(String html) {
        List<Integer> cells = new ArrayList<>();
        // Splitting on "<tr>" puts the text before the first row at index 0 and the head row at
        // index 1, so counting starts at index 2.
        String[] rows = html.split("<tr>");
        for (int i = 2; i < rows.length; i++) {
            // With limit -1, trailing empty pieces are kept, and the number of pieces minus one is
            // the number of "<td" occurrences. For example, "<td>a</td><td>b</td></tr>" splits
            // into 3 pieces, which gives 2 cells. "</td" does not match, since '/' follows '<'.
            cells.add(rows[i].split("<td", -1).length - 1);
        }
        return cells;
    }

    @Test
    void writesHtmlOfTablesEntitiesAndRelationships() throws MyException {
        String dept = html(table("department"));
        // The table's HTML has four columns: name, type, M for mandatory, and U for unique.
        // Primary-key columns are underlined, and the first cell of each row carries id "first".
        assertTrue(dept.startsWith("<table><tr><th colspan=\"4\">Department</th></tr><tr><td id=\"first\"><u>dno</u></td><td>integer</td>"));
        assertTrue(dept.contains("dname</td><td>varchar(20)</td><td>M</td><td>U</td>"));
        assertTrue(dept.endsWith("</table>"));
        // The HTML of a VIR is only its internal name.
        assertEquals("su_supervisor", html(table("employee").getTheVIRs().iterator().next()));

        RestructuredSchema rs = Company.restructured();
        String emp = html(rs.getABLObject("employee"));
        // Entity rows show the name, the type (or the parts of a composed attribute), the
        // cardinality, and the identifiers the attribute belongs to, with &nbsp; in an empty cell.
        assertTrue(emp.startsWith("<table><tr><th colspan=\"4\">Employee</th></tr><tr><td id=\"first\"><u>eno</u></td><td>serial</td><td>(1,1)</td><td>id0</td></tr>"));
        assertTrue(emp.contains("<tr><td id=\"first\">address</td><td>(street, city)</td><td>(1,1)</td><td>&nbsp;</td></tr>"));
        // Each of the five body rows of Employee has four cells, composed attribute rows included.
        assertEquals(List.of(4, 4, 4, 4, 4), cellsPerRow(emp));
        String worksOn = html(rs.getABLObject("workson"));
        assertEquals("<table><tr><th colspan=\"3\">WorksOn</th></tr><tr><td id=\"first\">hours</td><td>integer</td><td>(1,1)</td></tr></table>", worksOn);
    }

    @Test
    void everyRowOfATableHasACellInTheMandatoryColumn() {
        // Each of the six column rows of the Employee table has three cells, even where the
        // mandatory cell is empty.
        assertEquals(List.of(3, 3, 3, 3, 3, 3), cellsPerRow(html(table("employee"))));
    }
}
