/*
 * Models an entity in the restructured schema: its simple and composed attributes, the
 * relationship links that reach it, the candidate identifiers and the chosen primary identifier.
 * It reuses the attribute maps and link map of RestructuredRelationship, but overrides addARelLink
 * so links here are keyed by relationship name rather than entity name. setIdentifier fills
 * identifiers and candidatePI, and must run before autoSetPrimaryIdentifier, align or the XML
 * constructor's check can find any candidate. Once a primary identifier is chosen, getIDLinks,
 * isWeak, isStrong and canBeTranslated read it to decide whether the entity depends on other
 * entities and whether it can be translated yet.
 */
package selnevik.blogic.restructured;

import selnevik.blogic.BLObject;
import selnevik.blogic.BLUtils;
import selnevik.blogic.TheSchema;
import selnevik.blogic.conceptual.ConceptualComposedAttribute;
import selnevik.blogic.conceptual.ConceptualEntity;
import selnevik.blogic.conceptual.ConceptualSimpleAttribute;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestructuredEntity extends RestructuredRelationship implements Serializable {

    private static final long serialVersionUID = 1;
    /**
     * Maps each identifier name to the internal names of the simple attributes that make it up;
     * rebuilt from scratch by setIdentifier.
     */
    Map<String, Collection<String>> identifiers = new TreeMap<>();
    /**
     * Names of identifiers eligible as primary: internal ones whose attributes are all 1..1, plus
     * external ones carried only by links with minimum cardinality 1. Kept sorted, which decides
     * what autoSetPrimaryIdentifier picks.
     */
    Set<String> candidatePI = new TreeSet<>();
    /**
     * Name of the chosen primary identifier, or null when none is chosen; it may name an internal
     * identifier or an idName carried by a relationship link.
     */
    String pIdentifier;

    public static String getDTD() {
        return "<!ELEMENT RestructuredEntity (PrimaryIdentifier?, RestructuredSimpleAttribute*)>\n"
                + "<!ATTLIST RestructuredEntity internalName CDATA #REQUIRED>\n"
                + "<!ATTLIST RestructuredEntity displayedName CDATA #REQUIRED>\n"
                + "<!ATTLIST RestructuredEntity sourceObjInternalName CDATA #REQUIRED>\n"
                + "<!ELEMENT PrimaryIdentifier EMPTY>\n"
                + "<!ATTLIST PrimaryIdentifier name CDATA #REQUIRED>\n"
                + "<!ELEMENT RestructuredSimpleAttribute EMPTY>\n"
                + "<!ATTLIST RestructuredSimpleAttribute internalName CDATA #REQUIRED>\n"
                + "<!ATTLIST RestructuredSimpleAttribute displayedName CDATA #REQUIRED>\n"
                + "<!ATTLIST RestructuredSimpleAttribute minCard (0|1) #REQUIRED>"
                + "<!ATTLIST RestructuredSimpleAttribute maxCard (1|N) #REQUIRED>"
                + "<!ATTLIST RestructuredSimpleAttribute sourceObjInternalName CDATA #REQUIRED>"
                + "<!ATTLIST RestructuredSimpleAttribute splittedIdNames CDATA #IMPLIED>";
    }

    public RestructuredEntity(String displayedName, String internalName, String sourceObjInternalName) throws MyException {
        super(displayedName, internalName, sourceObjInternalName);
    }

    public RestructuredEntity(ConceptualEntity theCE) throws MyException {
        this(theCE.getDisplayedName(), theCE.getInternalName(), theCE.getInternalName());
        for (ConceptualSimpleAttribute csa : theCE.getConceptualSimpleAttributes()) {
            // Each simple attribute receives the conceptual entity's identifiers, so
            // getSplittedIdNames can later report which identifiers it belongs to.
            theSimpleAttributes.put(csa.getInternalName(), new RestructuredSimpleAttribute(csa, theCE.getTheIdentifiers()));
        }
        for (ConceptualComposedAttribute cca : theCE.getConceptualComposedAttributes()) {
            theComposedAttributes.put(cca.getInternalName(), new RestructuredComposedAttribute(cca));
        }
    }

    public RestructuredEntity(Node theNode) throws MyException {
        this(BLUtils.readXMLElement(theNode, "displayedName"),
                BLUtils.readXMLElement(theNode, "internalName"),
                BLUtils.readXMLElement(theNode, "sourceObjInternalName"));
        // Only PrimaryIdentifier children are read here; the name survives only if candidatePI
        // already holds it, and this constructor adds nothing to that set, so it starts empty.
        NodeList childsList = theNode.getChildNodes();
        for (int i = 0; i < childsList.getLength(); i++) {
            if (childsList.item(i).getNodeName().equals("PrimaryIdentifier")) {
                pIdentifier = BLUtils.readXMLElement(childsList.item(i), "name");
                if (!candidatePI.contains(pIdentifier)) {
                    pIdentifier = null;
                }
            }
        }
    }

    /**
     * Carries user choices over from the previous version of this entity after the schema is
     * rebuilt. The old primary identifier is kept only if it is still a candidate. A multivalued
     * attribute is re-solved through theSolver only if it is multivalued in both versions and was
     * solved in the old one. A single-valued composed attribute solved before is re-solved only if
     * its maximum cardinality has not changed.
     */
    public void align(RestructuredEntity oldRE, RestructuredSolver theSolver, TheSchema aSchema) throws MyException {
        if (oldRE.pIdentifier != null && candidatePI.contains(oldRE.pIdentifier)) {
            this.pIdentifier = oldRE.pIdentifier;
        }
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            if (!a.getMaxcard().equals("1")
                    && oldRE.theSimpleAttributes.get(a.getInternalName()) != null
                    && !oldRE.theSimpleAttributes.get(a.getInternalName()).getMaxcard().equals("1")
                    && oldRE.theSimpleAttributes.get(a.getInternalName()).isSolved()) {
                theSolver.solveMultiValuedRA(this, a.getInternalName(), aSchema);
            }
        }
        for (RestructuredComposedAttribute a : theComposedAttributes.values()) {
            if (!a.getMaxcard().equals("1")
                    && oldRE.theComposedAttributes.get(a.getInternalName()) != null
                    && !oldRE.theComposedAttributes.get(a.getInternalName()).getMaxcard().equals("1")
                    && oldRE.theComposedAttributes.get(a.getInternalName()).isSolved()) {
                theSolver.solveMultiValuedRA(this, a.getInternalName(), aSchema);
            }
        }
        for (RestructuredComposedAttribute o : oldRE.getSolvedSVRCA()) {
            if (theComposedAttributes.containsKey(o.getInternalName())) {
                if (theComposedAttributes.get(o.getInternalName()).getMaxcard().equals(o.getMaxcard())) {
                    solveSVComposedAttribute(o.getInternalName());
                }
            }
        }
    }

    @Override
    protected void addARelLink(RestructuredRelLink l) {
        if (!theRelLinks.containsKey(l.getTheRelationship().getInternalName())) {
            theRelLinks.put(l.getTheRelationship().getInternalName(), new LinkedHashMap<>());
        }
        theRelLinks.get(l.getTheRelationship().getInternalName()).put(l.getInternalName(), l);
    }

    /**
     * Returns the links whose idName matches the primary identifier, that is the links through
     * which this entity is externally identified; the result is empty when no primary identifier
     * is set.
     */
    public Collection<RestructuredRelLink> getIDLinks() {
        Collection<RestructuredRelLink> idLinks = new LinkedHashSet<>();
        if (pIdentifier == null) {
            return idLinks;
        }
        for (String relName : theRelLinks.keySet()) {
            for (RestructuredRelLink rl : theRelLinks.get(relName).values()) {
                if (rl.getIdName() != null && rl.getIdName().equals(pIdentifier)) {
                    idLinks.add(rl);
                }
            }
        }
        return idLinks;
    }

    /**
     * Uses the same match as getIDLinks but returns only the distinct relationship names, sorted;
     * an empty result means either no primary identifier or one made only of own attributes.
     */
    public Collection<String> isWeak() {
        Collection<String> idRels = new TreeSet<>();
        if (pIdentifier == null) {
            return idRels;
        }
        for (String relName : theRelLinks.keySet()) {
            for (RestructuredRelLink rl : theRelLinks.get(relName).values()) {
                if (rl.getIdName() != null && rl.getIdName().equals(pIdentifier)) {
                    idRels.add(rl.getTheRelationship().getInternalName());
                }
            }
        }
        return idRels;
    }

    /**
     * True only when a primary identifier is set and no link carries it, meaning the entity is
     * identified by its own attributes alone.
     */
    private boolean isStrong() {
        if (pIdentifier == null) {
            return false;
        }
        for (String relName : theRelLinks.keySet()) {
            for (RestructuredRelLink rl : theRelLinks.get(relName).values()) {
                if (rl.getIdName() != null && rl.getIdName().equals(pIdentifier)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean canBeTranslated(Set<String> solved) {
        if (pIdentifier == null) {
            return false;
        }
        for (RestructuredSimpleAttribute rsa : theSimpleAttributes.values()) {
            if (rsa.getMaxcard().equals("N") && !rsa.isSolved()) {
                return false;
            }
        }
        for (RestructuredComposedAttribute rsa : theComposedAttributes.values()) {
            if (!rsa.isSolved()) {
                return false;
            }
        }
        if (isStrong()) {
            return true;
        }
        for (RestructuredRelLink rl : getIDLinks()) {
            if (!rl.getTheRelationship().twoLinks()) {
                return false;
            }
        }
        Set<String> temp = new TreeSet<>();
        for (RestructuredRelLink rl : getIDLinks()) {
            temp.addAll(rl.getTheRelationship().getConnectedObjects());
        }
        temp.remove(this.getInternalName());
        if (!solved.containsAll(temp)) {
            return false;
        }

        return true;
    }

    @Override
    public void toHTMLStringBuilder() {
        // Two base columns, plus one for cardinality if any simple attribute is mandatory or
        // multivalued, plus one for identifiers if setIdentifier found any; for example an entity
        // with identifiers and one mandatory attribute gets 4 columns.
        int colNumber = 2;
        boolean idColumn = false;
        boolean cardColumn = false;
        for (RestructuredSimpleAttribute a : this.theSimpleAttributes.values()) {
            if (a.getMincard().equals("1")) {
                cardColumn = true;
            }
            if (a.getMaxcard().equals("N")) {
                cardColumn = true;
            }
        }
        if (!identifiers.isEmpty()) {
            idColumn = true;
        }
        if (cardColumn) {
            colNumber++;
        }
        if (idColumn) {
            colNumber++;
        }

        super.HtmlTableHead(colNumber);
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            // Solved multivalued attributes are skipped because they no longer belong to this
            // entity's table.
            if (a.getMaxcard().equals("N") && a.isSolved()) {
                continue;
            }
            // The column flags and primary identifier are pushed into each attribute before it
            // renders, so every row matches the header's column count.
            a.setIdColumn(idColumn);
            a.setCardColumn(cardColumn);
            a.setpID(pIdentifier);

            a.appendHTMLToStringBuilder(result);
        }

        for (RestructuredComposedAttribute ca : theComposedAttributes.values()) {
            if (!ca.isSolved()) {
                result.append(ca.toHTMLString(idColumn));
            }
        }

        result.append("</table>");
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        // Without a primary identifier and without simple attributes there are no children, so a
        // self-closing element is returned and the shared result buffer is left untouched.
        if (pIdentifier == null && theSimpleAttributes.isEmpty()) {
            return startTab + "<RestructuredEntity displayedName=\"" + displayedName + "\" "
                    + "internalName =\"" + internalName + "\" "
                    + "sourceObjInternalName =\"" + sourceObjInternalName + "\" />";
        }
        // result is the buffer also used by toString and the HTML builder, so it is cleared here
        // and the returned String is a snapshot of it.
        result.setLength(0);
        result.append(startTab).append("<RestructuredEntity displayedName=\"").append(displayedName).append("\" ")
                .append("internalName =\"").append(internalName).append("\" ")
                .append("sourceObjInternalName =\"").append(sourceObjInternalName).append("\">\n");
        if (pIdentifier != null) {
            result.append(startTab).append(baseTab).append("<PrimaryIdentifier ").append("name =\"").append(pIdentifier).append("\"/>\n");
        }
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            result.append(startTab).append(baseTab).append(a.toXMLString(startTab, baseTab));
        }
        result.append(startTab).append("</RestructuredEntity>");
        return result.toString();
    }

    /**
     * Rebuilds identifiers and candidatePI from the current attributes and links; pIdentifier is
     * left as it is even if it stops being a candidate.
     */
    public void setIdentifier() {
        identifiers.clear();
        candidatePI.clear();
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            for (String s : a.getSplittedIdNames()) {
                if (!identifiers.containsKey(s)) {
                    identifiers.put(s, new TreeSet<String>());
                }
                identifiers.get(s).add(a.getInternalName());
            }
        }

        // An internal identifier is a candidate only if each of its attributes has minimum and
        // maximum cardinality 1; one optional or multivalued part rules the whole identifier out.
        for (String s1 : identifiers.keySet()) {
            boolean isPI = true;
            for (String s2 : identifiers.get(s1)) {
                if (!theSimpleAttributes.get(s2).getMincard().equals("1")) {
                    isPI = false;
                }
                if (!theSimpleAttributes.get(s2).getMaxcard().equals("1")) {
                    isPI = false;
                }
            }
            if (isPI) {
                candidatePI.add(s1);
            }
        }

        Set<String> extCandidatePI = new TreeSet<>();
        //aggiungi pi esterni buoni
        for (String r : getConnectedObjects()) {
            // getConnectedObjects returns the keys of theRelLinks, so the inner map is never null
            // here.
            for (RestructuredRelLink rl : theRelLinks.get(r).values()) {
                if (rl.getIdName() != null && rl.getMinCard().equals("1")) {
                    extCandidatePI.add(rl.getIdName());
                }
            }
        }

        //rimuovi pi esterni cattivi
        for (String r : getConnectedObjects()) {
            for (RestructuredRelLink rl : theRelLinks.get(r).values()) {
                // Removal runs after all additions, so an idName found on any link with minimum
                // cardinality 0 is dropped even if another link offered it with 1. Example: idName
                // k on links with minimums 1 and 0 ends up excluded.
                if (rl.getIdName() != null && rl.getMinCard().equals("0")) {
                    extCandidatePI.remove(rl.getIdName());
                }
            }
        }


        candidatePI.addAll(extCandidatePI);

    }

    /**
     * Picks the first candidate in the set's sorted order; with no candidates the current primary
     * identifier is kept.
     */
    public void autoSetPrimaryIdentifier() {
        if (!candidatePI.isEmpty()) {
            pIdentifier = candidatePI.iterator().next();
        }
    }

    /**
     * Returns the live map, so changes made by a caller show up in this entity.
     */
    public Map<String, Collection<String>> getIdentifiers() {
        return identifiers;
    }

    public Set<String> getCandidatePI() {
        return candidatePI;
    }

    public void setPIdentifier(String pIdentifier) {
        this.pIdentifier = pIdentifier;
    }

    public String getPIdentifier() {
        return pIdentifier;
    }

    @Override
    public String toString() {
        result.setLength(0);
        result.append(internalName).append(" - ");
        result.append(displayedName).append("(");
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            result.append(a.getDisplayedName()).append(",");
        }
        // Drops the last comma written by the attribute loop.
        result.setLength(result.length() - 1);
        result.append(") ");
        result.append(" ").append(candidatePI.toString());
        result.append(" ").append(pIdentifier);
        if (pIdentifier != null) {
            // identifiers holds only internal identifiers, so an external primary identifier
            // prints as null here.
            result.append(" ").append(identifiers.get(pIdentifier));
        }

        result.append("\n");
        return result.toString();
    }

    /**
     * Collects simple and composed attributes with maximum cardinality N that are not solved yet.
     */
    public ArrayList<BLObject> getUnsolvedMultiValuedSA() {
        ArrayList<BLObject> temp = new ArrayList<>();
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            if (a.getMaxcard().equals("N") && !a.isSolved()) {
                temp.add(a);
            }
        }
        for (RestructuredComposedAttribute a : theComposedAttributes.values()) {
            if (a.getMaxcard().equals("N") && !a.isSolved()) {
                temp.add(a);
            }
        }

        return temp;
    }

    /**
     * Counterpart of getUnsolvedMultiValuedSA, returning the multivalued simple and composed
     * attributes already solved.
     */
    public ArrayList<BLObject> getSolvedMultiValuedSA() {
        ArrayList<BLObject> temp = new ArrayList<>();
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            if (a.getMaxcard().equals("N") && a.isSolved()) {
                temp.add(a);
            }
        }
        for (RestructuredComposedAttribute a : theComposedAttributes.values()) {
            if (a.getMaxcard().equals("N") && a.isSolved()) {
                temp.add(a);
            }
        }

        return temp;
    }
}
