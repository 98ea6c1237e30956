package selnevik.blogic;

import selnevik.blogic.conceptual.ConceptualComposedAttribute;
import selnevik.blogic.conceptual.ConceptualEntity;
import selnevik.blogic.conceptual.ConceptualRelLink;
import selnevik.blogic.conceptual.ConceptualRelationship;
import selnevik.blogic.conceptual.ConceptualSimpleAttribute;
import selnevik.blogic.restructured.RestructuredEntity;
import selnevik.blogic.restructured.RestructuredRelationship;
import selnevik.blogic.restructured.RestructuredSchema;
import selnevik.blogic.restructured.RestructuredSolver;
import selnevik.gui.MyException;

/**
 * The schema of the tests, built as a caller builds it. Employees (serial key) work in a
 * department (1-N), which one of them manages (1-1: a reference cycle), supervise each other
 * (recursive), work on projects (N-N with hours); a department sponsors projects (1-N, chosen as a
 * table); a room is weak, identified through its building; a visitor has no candidate identifier.
 * An employee has phones (multi-valued), skills (multi-valued, composed) and an address (composed).
 * The keys of employees and rooms are serial, but on a DBMS without it.
 */
public final class Company {

    private Company() {
    }

    public static ConceptualSimpleAttribute attr(String name, String min, String max, String type) {
        return new ConceptualSimpleAttribute(name, name, min, max, type);
    }

    public static ConceptualEntity entity(String name, ConceptualSimpleAttribute... attrs) {
        ConceptualEntity e = new ConceptualEntity(name, name.toLowerCase());
        for (ConceptualSimpleAttribute a : attrs) {
            e.addASimpleAttribute(a);
        }
        e.addAnIdentifier("id0", attrs[0].getInternalName());
        return e;
    }

    public static ConceptualRelationship relationship(String name, ConceptualRelLink... links) {
        ConceptualRelationship r = new ConceptualRelationship(name, name.toLowerCase());
        for (ConceptualRelLink l : links) {
            r.addARelLink(l);
        }
        return r;
    }

    public static ConceptualRelLink link(String name, ConceptualEntity e, String min, String max, String idName) {
        return new ConceptualRelLink(name, name, e, min, max, idName);
    }

    public static RestructuredSchema restructured() throws MyException {
        return restructured("serial");
    }

    /** Restructured, with identifiers chosen; nothing solved. */
    public static RestructuredSchema restructured(String serial) throws MyException {
        ConceptualEntity dept = entity("Department", attr("dno", "1", "1", "integer"), attr("dname", "1", "1", "varchar(20)"));
        dept.addAnIdentifier("id1", "dname");
        ConceptualEntity emp = entity("Employee", attr("eno", "1", "1", serial), attr("ename", "1", "1", "varchar(30)"),
                attr("phone", "0", "N", "char(10)"));
        emp.addAComposedAttribute(new ConceptualComposedAttribute("skill", "skill", "0", "N",
                attr("skname", "1", "1", "varchar(20)"), attr("level", "1", "1", "integer")));
        emp.addAComposedAttribute(new ConceptualComposedAttribute("address", "address", "1", "1",
                attr("street", "1", "1", "varchar(30)"), attr("city", "1", "1", "varchar(20)")));
        ConceptualEntity project = entity("Project", attr("pno", "1", "1", "integer"), attr("budget", "0", "1", "numeric(8,2)"),
                attr("started", "0", "1", "timestamp"));
        ConceptualEntity building = entity("Building", attr("bname", "1", "1", "varchar(20)"));
        ConceptualEntity room = entity("Room", attr("rnum", "1", "1", serial));
        ConceptualEntity visitor = entity("Visitor", attr("vname", "0", "1", "varchar(20)"));

        ConceptualRelationship worksOn = relationship("WorksOn", link("wo_emp", emp, "0", "N", null),
                link("wo_proj", project, "1", "N", null));
        worksOn.addASimpleAttribute(attr("hours", "1", "1", "integer"));
        ConceptualRelationship[] rels = {worksOn,
            relationship("WorksIn", link("wi_emp", emp, "1", "1", null), link("wi_dept", dept, "0", "N", null)),
            relationship("Manages", link("ma_dept", dept, "1", "1", null), link("ma_emp", emp, "0", "1", null)),
            relationship("Supervises", link("su_supervised", emp, "0", "1", null), link("su_supervisor", emp, "0", "N", null)),
            relationship("Sponsors", link("sp_proj", project, "0", "1", null), link("sp_dept", dept, "0", "N", null)),
            relationship("In", link("in_room", room, "1", "1", "id0"), link("in_building", building, "0", "N", null))};

        return restructure(new ConceptualEntity[] {dept, emp, project, building, room, visitor}, rels);
    }

    /** Restructures the entities, then the relationships, then chooses each entity's identifier. */
    public static RestructuredSchema restructure(ConceptualEntity[] entities, ConceptualRelationship... rels) throws MyException {
        RestructuredSchema rs = new RestructuredSchema();
        for (ConceptualEntity ce : entities) {
            rs.addABLObject(new RestructuredEntity(ce));
        }
        for (ConceptualRelationship cr : rels) {
            rs.addABLObject(new RestructuredRelationship(cr, rs));
        }
        for (RestructuredEntity re : rs.getTheRestructuredEntities()) {
            re.setIdentifier();
            re.autoSetPrimaryIdentifier();
        }
        return rs;
    }

    /** Restructured, with phone, skill and address solved and Sponsors chosen as a table. */
    public static RestructuredSchema solved() throws MyException {
        return solved("serial");
    }

    public static RestructuredSchema solved(String serial) throws MyException {
        RestructuredSchema rs = restructured(serial);
        RestructuredEntity emp = (RestructuredEntity) rs.getABLObject("employee");
        RestructuredSolver solver = new RestructuredSolver();
        solver.solveMultiValuedRA(emp, "phone", rs);
        solver.solveMultiValuedRA(emp, "skill", rs);
        emp.solveSVComposedAttribute("address");
        ((RestructuredRelationship) rs.getABLObject("sponsors")).setAsTable(true);
        return rs;
    }
}
