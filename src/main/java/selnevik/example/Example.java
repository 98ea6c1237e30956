/*
 * Runs the whole pipeline once from the command line: restructure builds and restructures a fixed
 * conceptual schema, and main translates it into a logical schema for the DBMS named by the first
 * argument, prints each table's SQL, then connects, creates the tables, fills them with rows drawn
 * from one Random and prints the row counts and the tables left unfilled. Any MyException along
 * the way is printed and ends the run with status 1; too few arguments end it with status 2.
 */
package selnevik.example;

import selnevik.blogic.conceptual.ConceptualComposedAttribute;
import selnevik.blogic.conceptual.ConceptualEntity;
import selnevik.blogic.conceptual.ConceptualRelLink;
import selnevik.blogic.conceptual.ConceptualRelationship;
import selnevik.blogic.conceptual.ConceptualSimpleAttribute;
import selnevik.blogic.db.DB;
import selnevik.blogic.db.DBDerby;
import selnevik.blogic.db.DBMySQL;
import selnevik.blogic.db.DBPostgreSQL;
import selnevik.blogic.logical.LogicalSchema;
import selnevik.blogic.logical.LogicalTable;
import selnevik.blogic.restructured.RestructuredEntity;
import selnevik.blogic.restructured.RestructuredRelationship;
import selnevik.blogic.restructured.RestructuredSchema;
import selnevik.blogic.restructured.RestructuredSolver;
import selnevik.gui.MyException;

import java.util.Random;

/**
 * Builds a small conceptual schema, restructures it, translates it for a DBMS, creates its tables
 * and fills them with random rows.
 * Arguments: PostgreSQL|MySQL|Derby dbName user [password]
 */
public class Example {

    public static void main(String[] args) {
        // Fewer than three arguments cannot name a DBMS, a database and a user, so the process
        // stops before building anything.
        if (args.length < 3) {
            System.err.println("Usage: PostgreSQL|MySQL|Derby dbName user [password]");
            System.exit(2);
        }
        // Without a fourth argument the password is an empty string rather than null.
        String password = args.length > 3 ? args[3] : "";
        try {
            // The first argument names the DBMS both for this translation and for the connection
            // chosen below, so both target one system.
            LogicalSchema schema = new LogicalSchema(restructure(), null, args[0]);
            // The SQL is printed before any database object is made, so it appears even when
            // connecting fails.
            for (LogicalTable table : schema.getTheLogicalTables()) {
                System.out.println(table.toSQLString());
            }
            // Only the exact strings PostgreSQL, MySQL and Derby match, with case mattering; any
            // other value throws MyException, which the catch below reports.
            DB db = switch (args[0]) {
                case "PostgreSQL" -> new DBPostgreSQL(args[1], args[2], password);
                case "MySQL" -> new DBMySQL(args[1], args[2], password);
                case "Derby" -> new DBDerby(args[1], args[2], password);
                default -> throw new MyException("Unknown DBMS " + args[0]);
            };
            // Tables are created before populateDB writes rows into them, and the same schema
            // object is passed to every call.
            db.createTables(schema);
            db.populateDB(new Random(), schema);
            System.out.println("Rows: " + db.getVolumes(schema));
            System.out.println("Not populated: " + db.getToBePopulated());
        } catch (MyException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Students enrol in courses (N-N, with the time of enrolment), a teacher teaches courses
     * (1-N), and an exam is a weak entity identified by its course and a number. A student has
     * several phones (multi-valued) and an address (composed).
     */
    static RestructuredSchema restructure() throws MyException {
        // Internal names carry the entity's prefix, as in student_id, while displayed names such
        // as id repeat across entities; the identifiers and the solver calls below refer to
        // internal names.
        ConceptualEntity student = new ConceptualEntity("Student", "student");
        student.addASimpleAttribute(new ConceptualSimpleAttribute("id", "student_id", "1", "1", "integer"));
        student.addASimpleAttribute(new ConceptualSimpleAttribute("name", "student_name", "1", "1", "varchar(30)"));
        student.addASimpleAttribute(new ConceptualSimpleAttribute("code", "student_code", "1", "1", "char(6)"));
        student.addASimpleAttribute(new ConceptualSimpleAttribute("born", "student_born", "0", "1", "date"));
        // Cardinality (0,N) makes phone multi-valued; it is solved below through its internal
        // name.
        student.addASimpleAttribute(new ConceptualSimpleAttribute("phone", "student_phone", "0", "N", "varchar(15)"));
        // Address is single-valued at (1,1) and has two components, whose internal names carry the
        // address_ prefix.
        student.addAComposedAttribute(new ConceptualComposedAttribute("address", "student_address", "1", "1",
                new ConceptualSimpleAttribute("street", "address_street", "1", "1", "varchar(30)"),
                new ConceptualSimpleAttribute("town", "address_town", "1", "1", "varchar(20)")));
        student.addAnIdentifier("id0", "student_id");

        ConceptualEntity teacher = new ConceptualEntity("Teacher", "teacher");
        teacher.addASimpleAttribute(new ConceptualSimpleAttribute("id", "teacher_id", "1", "1", "integer"));
        teacher.addASimpleAttribute(new ConceptualSimpleAttribute("name", "teacher_name", "1", "1", "varchar(30)"));
        teacher.addAnIdentifier("id0", "teacher_id");

        ConceptualEntity course = new ConceptualEntity("Course", "course");
        course.addASimpleAttribute(new ConceptualSimpleAttribute("id", "course_id", "1", "1", "integer"));
        course.addASimpleAttribute(new ConceptualSimpleAttribute("title", "course_title", "1", "1", "varchar(40)"));
        // Through ConceptualSimpleAttribute's size parsing, numeric(4,1) gives precision 4 and
        // scale 1, while varchar(40) gives a length of 40.
        course.addASimpleAttribute(new ConceptualSimpleAttribute("credits", "course_credits", "1", "1", "numeric(4,1)"));
        course.addASimpleAttribute(new ConceptualSimpleAttribute("online", "course_online", "0", "1", "boolean"));
        course.addASimpleAttribute(new ConceptualSimpleAttribute("starts", "course_starts", "0", "1", "time"));
        course.addAnIdentifier("id0", "course_id");

        ConceptualEntity exam = new ConceptualEntity("Exam", "exam");
        exam.addASimpleAttribute(new ConceptualSimpleAttribute("seq", "exam_seq", "1", "1", "integer"));
        exam.addASimpleAttribute(new ConceptualSimpleAttribute("held", "exam_held", "1", "1", "date"));
        // Exam's id0 names only exam_seq; the Of link below also carries id0, so the link to the
        // course takes part in that identifier too.
        exam.addAnIdentifier("id0", "exam_seq");

        ConceptualRelationship enrolment = new ConceptualRelationship("Enrolment", "enrolment");
        enrolment.addASimpleAttribute(new ConceptualSimpleAttribute("enrolled", "enrolment_enrolled", "1", "1", "timestamp"));
        // Both ends at (0,N) make Enrolment many-to-many; its enrolled attribute belongs to the
        // relationship, not to either entity.
        enrolment.addARelLink(new ConceptualRelLink("enrols", "enrolment_student", student, "0", "N", null));
        enrolment.addARelLink(new ConceptualRelLink("enrolled in", "enrolment_course", course, "0", "N", null));

        ConceptualRelationship teaches = new ConceptualRelationship("Teaches", "teaches");
        // Course at (1,1) and teacher at (0,N): each course has exactly one teacher, who may teach
        // many courses.
        teaches.addARelLink(new ConceptualRelLink("taught by", "teaches_course", course, "1", "1", null));
        teaches.addARelLink(new ConceptualRelLink("teaches", "teaches_teacher", teacher, "0", "N", null));

        ConceptualRelationship of = new ConceptualRelationship("Of", "of");
        // Exam at (1,1) with idName id0 belongs to exactly one course and is identified through
        // it; the course's side has no idName.
        of.addARelLink(new ConceptualRelLink("of", "of_exam", exam, "1", "1", "id0"));
        of.addARelLink(new ConceptualRelLink("has", "of_course", course, "0", "N", null));

        // Entities are added before relationships because each RestructuredRelationship is built
        // with this schema passed in, as RestructuredSchema requires.
        RestructuredSchema rschema = new RestructuredSchema();
        for (ConceptualEntity ce : new ConceptualEntity[] {student, teacher, course, exam}) {
            rschema.addABLObject(new RestructuredEntity(ce));
        }
        for (ConceptualRelationship cr : new ConceptualRelationship[] {enrolment, teaches, of}) {
            rschema.addABLObject(new RestructuredRelationship(cr, rschema));
        }
        // Identifiers are chosen only after every relationship has been added, visiting the
        // entities in insertion order: student, teacher, course, exam.
        for (RestructuredEntity re : rschema.getTheRestructuredEntities()) {
            re.setIdentifier();
            re.autoSetPrimaryIdentifier();
        }
        // Looked up by the key student; the cast relies on that key holding the entity added
        // above.
        RestructuredEntity rstudent = (RestructuredEntity) rschema.getABLObject("student");
        // The solver takes the schema as well as the entity, while the composed address on the
        // next line is solved by the entity alone.
        new RestructuredSolver().solveMultiValuedRA(rstudent, "student_phone", rschema);
        rstudent.solveSVComposedAttribute("student_address");
        return rschema;
    }
}
