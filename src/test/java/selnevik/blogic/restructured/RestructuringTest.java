/*
 * Tests the restructured layer built from the Company fixture. It checks which entities,
 * relationships, attributes and links the layer holds, and how identifiers and the primary
 * identifier are chosen. It also checks how RestructuredSolver turns multi-valued attributes into
 * new entities and relationships and back, how single-valued composed attributes are flattened and
 * restored, how each relationship is chosen to become a table or a reference, and how align copies
 * the choices of an older schema onto a rebuilt one. The constructor gives each test a fresh
 * unsolved schema, and the field gives it a fresh solver, because the solve tests change both.
 */
package selnevik.blogic.restructured;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import selnevik.blogic.BLObject;
import selnevik.blogic.Company;
import selnevik.blogic.conceptual.ConceptualEntity;
import selnevik.gui.MyException;

class RestructuringTest {

    private final RestructuredSchema rs;
    private final RestructuredEntity emp;
    /**
     * The solver records what its calls add and remove in theAddedRelLinks and theRemovedObjects,
     * and the tests read these lists after each call.
     */
    private final RestructuredSolver solver = new RestructuredSolver();

    RestructuringTest() throws MyException {
        rs = Company.restructured();
        emp = entity(rs, "employee");
    }

    /**
     * Collects internal names in the collection's iteration order.
     */
    static List<String> names(Collection<? extends BLObject> objects) {
        List<String> names = new ArrayList<>();
        for (BLObject o : objects) {
            names.add(o.getInternalName());
        }
        return names;
    }

    static RestructuredEntity entity(RestructuredSchema schema, String name) {
        return (RestructuredEntity) schema.getABLObject(name);
    }

    static RestructuredRelationship rel(RestructuredSchema schema, String name) {
        return (RestructuredRelationship) schema.getABLObject(name);
    }

    @Test
    void restructuresTheConceptualSchemaAndRegistersLinksOnBothEnds() {
        assertEquals(List.of("department", "employee", "project", "building", "room", "visitor"),
                names(rs.getTheRestructuredEntities()));
        assertEquals(List.of("workson", "worksin", "manages", "supervises", "sponsors", "in"),
                names(rs.getTheRestructuredRelationships()));
        // Before solving, the multi-valued phone is still a simple attribute of Employee. The
        // composed attributes skill and address are kept in a separate map.
        assertEquals(List.of("eno", "ename", "phone"), new ArrayList<>(emp.getTheSimpleAttributes().keySet()));
        // getSplittedIdNames lists the identifiers the attribute takes part in. eno belongs only
        // to id0.
        assertEquals(List.of("id0"), new ArrayList<>(emp.getTheSimpleAttributes().get("eno").getSplittedIdNames()));
        assertEquals(List.of("skname", "level"), names(emp.getTheComposedAttributes().get("skill").getTheSimpleAttributes()));
        assertEquals(List.of("workson", "worksin", "manages", "supervises"), new ArrayList<>(emp.getConnectedObjects()));
        assertEquals(List.of("wo_emp", "wo_proj"), names(List.copyOf(allLinks(rel(rs, "workson")))));

        RestructuredRelationship supervises = rel(rs, "supervises");
        assertEquals(List.of("employee"), new ArrayList<>(supervises.getConnectedObjects()));
        // Supervises joins Employee twice, so Employee is its only connected object and
        // getTheRelLinks("employee") returns both links.
        assertEquals(List.of("su_supervised", "su_supervisor"), names(supervises.getTheRelLinks("employee")));
        RestructuredRelLink onEmp = emp.getTheRelLinks("worksin").iterator().next();
        assertSame(emp, onEmp.getTheEntity());
        assertSame(rel(rs, "worksin"), onEmp.getTheRelationship());
        assertEquals("1", onEmp.getMinCard());
        // Employee has no links to the In relationship, so the lookup returns null rather than an
        // empty collection.
        assertNull(emp.getTheRelLinks("in"));

        RestructuredSimpleAttribute budget = entity(rs, "project").getTheSimpleAttributes().get("budget");
        assertEquals(List.of(8, 2), List.of(budget.getPrecision(), budget.getScale()));
        assertEquals(20, entity(rs, "department").getTheSimpleAttributes().get("dname").getLength());
    }

    /**
     * Gathers the links of every connected entity, one entity at a time, in connection order.
     */
    static List<RestructuredRelLink> allLinks(RestructuredRelationship r) {
        List<RestructuredRelLink> links = new ArrayList<>();
        for (String e : r.getConnectedObjects()) {
            links.addAll(r.getTheRelLinks(e));
        }
        return links;
    }

    @Test
    void identifiersAreInternalOrExternalAndTheFirstCandidateIsChosen() {
        RestructuredEntity dept = entity(rs, "department");
        // Each identifier name maps to the set of attributes that make it up. Both are candidates,
        // and the first, id0, is chosen.
        assertEquals(Map.of("id0", Set.of("dno"), "id1", Set.of("dname")), dept.getIdentifiers());
        assertEquals(Set.of("id0", "id1"), dept.getCandidatePI());
        assertEquals("id0", dept.getPIdentifier());
        assertTrue(dept.isWeak().isEmpty());
        // canBeTranslated takes the names of entities already translated. Department depends on no
        // other entity, so an empty set is enough.
        assertTrue(dept.canBeTranslated(Set.of()));

        RestructuredEntity room = entity(rs, "room");
        assertEquals(Set.of("id0"), room.getCandidatePI());
        // isWeak returns the names of the relationships that identify the entity. For Room, this
        // is In through the link in_room.
        assertEquals(Set.of("in"), room.isWeak());
        assertEquals(List.of("in_room"), names(room.getIDLinks()));
        assertFalse(room.canBeTranslated(Set.of()), "its building is not translated yet");
        assertTrue(room.canBeTranslated(Set.of("building")));

        RestructuredEntity visitor = entity(rs, "visitor");
        assertTrue(visitor.getCandidatePI().isEmpty(), "an optional attribute makes no candidate");
        assertNull(visitor.getPIdentifier());
        assertTrue(visitor.getIDLinks().isEmpty());
        assertFalse(visitor.canBeTranslated(Set.of()));

        assertFalse(emp.canBeTranslated(Set.of()), "multi-valued and composed attributes are unsolved");
    }

    @Test
    void anExternalIdentifierIsNoCandidateWhenOneOfItsLinksIsOptional() throws MyException {
        ConceptualEntity desk = Company.entity("Desk", Company.attr("dnum", "1", "1", "integer"));
        ConceptualEntity room = Company.entity("Room", Company.attr("rnum", "1", "1", "integer"));
        RestructuredSchema schema = new RestructuredSchema();
        schema.addABLObject(new RestructuredEntity(desk));
        schema.addABLObject(new RestructuredEntity(room));
        // The link's last argument, "ext", names an external identifier. Because the link at_desk
        // is mandatory (1..1), setIdentifier counts ext as a candidate next to the internal id0.
        schema.addABLObject(new RestructuredRelationship(Company.relationship("At",
                Company.link("at_desk", desk, "1", "1", "ext"), Company.link("at_room", room, "0", "N", null)), schema));
        RestructuredEntity d = entity(schema, "desk");
        d.setIdentifier();
        assertEquals(Set.of("id0", "ext"), d.getCandidatePI());

        // A second link that also carries "ext" but has min card 0 removes ext from the candidates
        // the next time setIdentifier runs.
        schema.addABLObject(new RestructuredRelationship(Company.relationship("Near",
                Company.link("near_desk", desk, "0", "1", "ext"), Company.link("near_room", room, "0", "N", null)), schema));
        d.setIdentifier();
        assertEquals(Set.of("id0"), d.getCandidatePI());
    }

    @Test
    void solvesAndUnsolvesMultiValuedAttributes() throws MyException {
        assertEquals(List.of("phone", "skill"), names(emp.getUnsolvedMultiValuedSA()));
        // Solving phone adds an entity R0phone, a relationship R1phone and two links R2phone and
        // R3phone, and lists the added links in theAddedRelLinks.
        solver.solveMultiValuedRA(emp, "phone", rs);

        RestructuredEntity phone = entity(rs, "R0phone");
        assertEquals("phone", phone.getDisplayedName());
        assertEquals("id0", phone.getPIdentifier());
        RestructuredSimpleAttribute copy = phone.getTheSimpleAttributes().get("phone");
        // Inside the new entity, the copied attribute is mandatory and single-valued, (1,1).
        assertEquals(List.of("1", "1"), List.of(copy.getMincard(), copy.getMaxcard()));
        assertEquals("A0", rel(rs, "R1phone").getDisplayedName());
        assertEquals(List.of("R2phone", "R3phone"), names(solver.theAddedRelLinks));
        RestructuredRelLink toEmp = solver.theAddedRelLinks.get(0);
        // The first added link joins the existing Employee entity with card 0..N.
        assertEquals(List.of("0", "N"), List.of(toEmp.getMinCard(), toEmp.getMaxCard()));
        assertSame(emp, toEmp.getTheEntity());
        assertTrue(emp.getConnectedObjects().contains("R1phone"));
        // The attribute keeps the generated names in getAddedObjects. Unsolving removes them in
        // this same order, as the check on theRemovedObjects below shows.
        assertEquals(List.of("R2phone", "R3phone", "R0phone", "R1phone"),
                emp.getTheSimpleAttributes().get("phone").getAddedObjects());
        assertEquals(List.of("phone"), names(emp.getSolvedMultiValuedSA()));
        assertEquals(List.of("skill"), names(emp.getUnsolvedMultiValuedSA()));

        solver.solveMultiValuedRA(emp, "skill", rs);
        // A0 is already taken by R1phone, so the second generated relationship gets A1.
        assertEquals("A1", rel(rs, "R1skill").getDisplayedName(), "the first free name");
        assertEquals(Map.of("id0", Set.of("skname", "level")), entity(rs, "R0skill").getIdentifiers());

        solver.unsolveMultiValuedRA(emp, "phone", rs);
        assertNull(rs.getABLObject("R0phone"));
        assertNull(rs.getABLObject("R1phone"));
        assertEquals(List.of("R2phone", "R3phone", "R0phone", "R1phone"), solver.theRemovedObjects);
        assertEquals(List.of("phone"), names(emp.getUnsolvedMultiValuedSA()));
        // A name that is not a multi-valued attribute of the entity makes the solver throw.
        assertThrows(MyException.class, () -> solver.solveMultiValuedRA(emp, "nothing", rs));
    }

    @Test
    void solvesAndUnsolvesSingleValuedComposedAttributes() throws MyException {
        solver.solveMultiValuedRA(emp, "phone", rs);
        solver.solveMultiValuedRA(emp, "skill", rs);
        assertEquals(List.of("address"), names(emp.getUnsolvedSVRCA()));
        // address is still unsolved, so Employee cannot be translated yet, even with phone and
        // skill solved.
        assertFalse(emp.canBeTranslated(Set.of()));

        // Flattening address adds street and city as simple attributes of Employee, both with min
        // card 0.
        emp.solveSVComposedAttribute("address");
        assertEquals("0", emp.getTheSimpleAttributes().get("street").getMincard());
        assertEquals("0", emp.getTheSimpleAttributes().get("city").getMincard());
        assertEquals(List.of("address"), names(emp.getSolvedSVRCA()));
        assertTrue(emp.getUnsolvedSVRCA().isEmpty());
        assertTrue(emp.canBeTranslated(Set.of()));

        emp.unsolveSVComposedAttribute("address");
        // Unsolving removes street and city again, leaving the simple attributes as they were
        // before.
        assertEquals(List.of("eno", "ename", "phone"), new ArrayList<>(emp.getTheSimpleAttributes().keySet()));
        assertEquals(List.of("address"), names(emp.getUnsolvedSVRCA()));
    }

    @Test
    void choosesHowEachRelationshipIsTranslated() throws MyException {
        RestructuredRelationship worksIn = rel(rs, "worksin");
        assertEquals("wi_emp", worksIn.getPKeyLink().getInternalName());
        // wi_dept has max card N, so this request is ignored and wi_emp stays the key link.
        worksIn.setPKeyLink("wi_dept");
        assertEquals("wi_emp", worksIn.getPKeyLink().getInternalName(), "a link with maxcard N is no key link");
        assertFalse(worksIn.isNN());
        assertFalse(worksIn.asATable());
        // A relationship that is not N-N is not a table by default, but setAsTable(true) can make
        // it one.
        worksIn.setAsTable(true);
        assertTrue(worksIn.asATable());

        RestructuredRelationship manages = rel(rs, "manages");
        assertEquals("ma_dept", manages.getPKeyLink().getInternalName(), "the first 1..1 link");
        manages.setPKeyLink("ma_emp");
        assertEquals("ma_emp", manages.getPKeyLink().getInternalName());
        assertEquals("su_supervised", rel(rs, "supervises").getPKeyLink().getInternalName(), "the first with maxcard 1");

        RestructuredRelationship worksOn = rel(rs, "workson");
        assertTrue(worksOn.isNN());
        // An N-N relationship has no key link and is translated as a table.
        assertNull(worksOn.getPKeyLink());
        assertTrue(worksOn.asATable());

        RestructuredRelationship in = rel(rs, "in");
        assertTrue(in.isIdentifiyng());
        assertEquals("in_room", in.relLinkIdentifying().getInternalName());
        // In is identifying, so setAsTable(true) has no effect on it.
        in.setAsTable(true);
        assertFalse(in.asATable(), "an identifying relationship is never a table");
        assertFalse(manages.isIdentifiyng());
        assertNull(manages.relLinkIdentifying());

        assertTrue(rel(rs, "supervises").twoLinks(), "two links to one entity count as two");
        // The three-string constructor creates a relationship with no links, so twoLinks is false.
        assertFalse(new RestructuredRelationship("One", "one", "one").twoLinks());
    }

    @Test
    void alignCarriesTheChoicesOverToARebuiltSchema() throws MyException {
        // old is the fully solved schema with two further changes: Department's primary identifier
        // is set to id1, and Manages' key link is set to ma_emp.
        RestructuredSchema old = Company.solved();
        entity(old, "department").setPIdentifier("id1");
        rel(old, "manages").setPKeyLink("ma_emp");

        // Entities are aligned first, since their align takes the solver and rs and solves
        // attributes again there. Relationships are aligned afterwards, each only against its
        // counterpart in old.
        for (RestructuredEntity re : rs.getTheRestructuredEntities()) {
            re.align(entity(old, re.getInternalName()), solver, rs);
        }
        for (RestructuredRelationship rr : rs.getTheRestructuredRelationships()) {
            rr.align(rel(old, rr.getInternalName()));
        }
        assertEquals("id1", entity(rs, "department").getPIdentifier());
        assertEquals(List.of("phone", "skill"), names(emp.getSolvedMultiValuedSA()));
        // Solving during align gives the same generated display names as in old, so R1skill is A1
        // again.
        assertEquals("A1", rel(rs, "R1skill").getDisplayedName());
        assertEquals(List.of("address"), names(emp.getSolvedSVRCA()));
        assertTrue(rel(rs, "sponsors").asATable());
        assertEquals("ma_emp", rel(rs, "manages").getPKeyLink().getInternalName());
        // The key link of WorksIn stays wi_emp after align.
        assertEquals("wi_emp", rel(rs, "worksin").getPKeyLink().getInternalName());
    }
}
