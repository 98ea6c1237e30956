/*
 * Models a relationship of the restructured schema and serves as the base of RestructuredEntity.
 * It holds simple and composed attributes plus a two-level map of links: for a relationship the
 * outer key is the linked entity's name, for an entity the relationship's name. Links are created
 * in the conceptual-to-restructured constructor and registered on both the relationship and its
 * entity. getPKeyLink, asATable and isIdentifiyng decide how the relationship is translated; the
 * last depends on each linked entity's current primary identifier. solveSVComposedAttribute and
 * its inverse move the components of a single-valued composed attribute into the simple attributes
 * and back.
 */
package selnevik.blogic.restructured;

import selnevik.blogic.BLObject;
import selnevik.blogic.BLUtils;
import selnevik.blogic.conceptual.ConceptualComposedAttribute;
import selnevik.blogic.conceptual.ConceptualRelLink;
import selnevik.blogic.conceptual.ConceptualRelationship;
import selnevik.blogic.conceptual.ConceptualSimpleAttribute;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class RestructuredRelationship extends BLObject implements Serializable {

    private static final long serialVersionUID = 1;
    
    /**
     * Simple attributes keyed by internal name; insertion order is kept, which fixes the order of
     * rows in HTML and XML output.
     */
    Map<String, RestructuredSimpleAttribute> theSimpleAttributes = new LinkedHashMap<>();
    Map<String, RestructuredComposedAttribute> theComposedAttributes = new LinkedHashMap<>();
    /**
     * Outer key is an object name, inner key a link's internal name; both levels keep insertion
     * order, which decides which link the scans below return first.
     */
    protected final Map<String, Map<String, RestructuredRelLink>> theRelLinks = new LinkedHashMap<>();
    /**
     * Internal name of the link chosen by the user as the key link; resolved in getPKeyLink, where
     * it counts only if that link has maximum cardinality 1.
     */
    private String pKeyLink = null;
    /**
     * Translate-as-table flag; asATable overrides it for N:N and identifying relationships.
     */
    private boolean asTable;

    public RestructuredRelationship(String displayedName, String internalName, String sourceObjInternalName) throws MyException {
        super(displayedName, internalName, sourceObjInternalName);
    }

    public RestructuredRelationship(ConceptualRelationship theCR, RestructuredSchema theRSchema) throws MyException {
        this(theCR.getDisplayedName(), theCR.getInternalName(), theCR.getInternalName());

        for (ConceptualSimpleAttribute csa : theCR.getConceptualSimpleAttributes()) {
            // Attributes of a relationship get no identifier list, so they never belong to an
            // identifier.
            theSimpleAttributes.put(csa.getInternalName(), new RestructuredSimpleAttribute(csa, null));
        }
        for (ConceptualComposedAttribute cca : theCR.getConceptualComposedAttributes()) {
            theComposedAttributes.put(cca.getInternalName(), new RestructuredComposedAttribute(cca));
        }

        for (String e : theCR.getConnectedObjects()) {
            for (ConceptualRelLink theCRL : theCR.getTheRelLinks(e)) {
                // Each linked entity must already be a RestructuredEntity in theRSchema under the
                // same internal name, so entities have to be built before relationships.
                RestructuredRelLink theRRL = new RestructuredRelLink(theCRL,
                        (RestructuredEntity) theRSchema.getABLObject(theCRL.getTheEntity().getInternalName()),
                        this);
                // The link is registered on both ends so the entity can find its identifying
                // relationships and the relationship its entities.
                theRRL.getTheEntity().addARelLink(theRRL);
                addARelLink(theRRL);
            }
        }
    }

    public RestructuredRelationship(Node theNode) throws MyException {
        this(BLUtils.readXMLElement(theNode, "displayedName"),
                BLUtils.readXMLElement(theNode, "internalName"),
                BLUtils.readXMLElement(theNode, "sourceObjInternalName"));
    }

    /**
     * Copies the translation choices from o, the previous version. pKeyLink is taken from the link
     * o would actually pick, possibly a fallback, not from o's raw field; single-valued composed
     * attributes solved in o are re-solved when their maximum cardinality is unchanged.
     */
    public void align(RestructuredRelationship o) throws MyException {


        asTable = o.asTable;
        pKeyLink = null;
        if (o.getPKeyLink() != null) {
            pKeyLink = o.getPKeyLink().getInternalName();
        }

        //solved sv-complex-attr
        for (RestructuredComposedAttribute o2 : o.getSolvedSVRCA()) {
            if (theComposedAttributes.containsKey(o2.getInternalName())) {
                if (theComposedAttributes.get(o2.getInternalName()).getMaxcard().equals(o2.getMaxcard())) {
                    solveSVComposedAttribute(o2.getInternalName());
                }
            }
        }
        
    }

    /**
     * Translatable only with at least two links, with every connected entity already in solved,
     * and with each composed attribute single-valued, solved and made of at least two simple
     * attributes; one failing composed attribute makes the whole result false.
     */
    public boolean canBeTranslated(Set<String> solved) {
        if (!twoLinks()) {
            return false;
        }
        //solved
        if (!solved.containsAll(theRelLinks.keySet())) {
            return false;
        }

        for (RestructuredComposedAttribute rca : theComposedAttributes.values()) {
            if (rca.getMaxcard().equals("N")) {
                return false;
            }
            if (!rca.isSolved()) {
                return false;
            }
            if (rca.getTheSimpleAttributes().size() < 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts every link, not every entity, so a recursive relationship with two links to the same
     * entity still passes.
     */
    public boolean twoLinks() {
        int i = 0;
        for (String entName : theRelLinks.keySet()) {
            for (RestructuredRelLink rl : theRelLinks.get(entName).values()) {
                i++;
            }
        }
        if (i >= 2) {
            return true;
        }

        return false;
    }

    /**
     * Three passes in decreasing preference: the user's pKeyLink if it has maximum cardinality 1,
     * then the first 1..1 link, then the first link with maximum 1, else null. Example: with links
     * to A (0,N) and B (0,1) and no choice stored, the second pass finds nothing and the third
     * returns the link to B.
     */
    public RestructuredRelLink getPKeyLink() {

        for (String e : getConnectedObjects()) {
            for (RestructuredRelLink rl : theRelLinks.get(e).values()) {
                if (pKeyLink != null && rl.getInternalName().equals(pKeyLink) && rl.getMaxCard().equals("1")) {
                    return rl;
                }
            }
        }

        for (String e : getConnectedObjects()) {
            for (RestructuredRelLink rl : theRelLinks.get(e).values()) {
                if (rl.getMinCard().equals("1") && rl.getMaxCard().equals("1")) {
                    return rl;
                }
            }
        }

        for (String e : getConnectedObjects()) {
            for (RestructuredRelLink rl : theRelLinks.get(e).values()) {
                if (rl.getMaxCard().equals("1")) {
                    return rl;
                }
            }
        }
        return null;
    }

    /**
     * An N:N relationship is always a table and an identifying one never is; only the remaining
     * cases use the user's flag.
     */
    public boolean asATable() {
        if (isNN()) {
            return true;
        }
        if (isIdentifiyng()) {
            return false;
        }
        return asTable;
    }

    /**
     * True when some link's idName is the linked entity's current primary identifier, so the
     * answer changes when that entity's primary identifier changes.
     */
    public boolean isIdentifiyng() {
        for (String e : getConnectedObjects()) {
            for (RestructuredRelLink rl : theRelLinks.get(e).values()) {
                if (rl.getIdName() != null
                        && rl.getTheEntity().getPIdentifier() != null
                        && rl.getTheEntity().getPIdentifier().equals(rl.getIdName())) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * The check ignores case, so a maximum of n also counts; a relationship with no links returns
     * true.
     */
    public boolean isNN() {
        for (String entName : theRelLinks.keySet()) {
            for (RestructuredRelLink rl : theRelLinks.get(entName).values()) {
                if (!rl.getMaxCard().equalsIgnoreCase("N")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same test as isIdentifiyng but returns the first matching link in insertion order, or null.
     */
    public RestructuredRelLink relLinkIdentifying() {


        for (String entName : theRelLinks.keySet()) {
            for (RestructuredRelLink rl : theRelLinks.get(entName).values()) {
                if (rl.getIdName() != null
                        && rl.getTheEntity().getPIdentifier() != null
                        && rl.getTheEntity().getPIdentifier().equals(rl.getIdName())) {
                    return rl;
                }

            }
        }
        return null;
    }

    @Override
    public void toHTMLStringBuilder() {
        // Relationship tables always use three columns and show every simple attribute; unsolved
        // composed attributes render without an identifier column.
        super.HtmlTableHead(3);
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            a.appendHTMLToStringBuilder(result);
        }
        for (RestructuredComposedAttribute ca : theComposedAttributes.values()) {
            if (!ca.isSolved()) {
                result.append(ca.toHTMLString(false));
            }
        }
        result.append("</table>");
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {

        // With no simple attributes a self-closing element is returned without touching the shared
        // buffer.
        if (theSimpleAttributes.isEmpty()) {
            return startTab + "<RestructuredRelationship displayedName=\"" + displayedName + "\" "
                    + "internalName =\"" + internalName + "\" "
                    + "sourceObjInternalName =\"" + sourceObjInternalName + "\" />";
        }
        result.setLength(0);
        result.append(startTab).append("<RestructuredRelationship displayedName=\"").append(displayedName).append("\" ")
                .append("internalName=\"").append(internalName).append("\" ")
                .append("sourceObjInternalName =\"" + sourceObjInternalName + "\">\n");

        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            // Attributes are written one level deeper by passing the combined indentation down.
            result.append(a.toXMLString(startTab + baseTab, baseTab));
        }

        result.append(startTab).append("</RestructuredRelationship>");
        return result.toString();
    }

    public Map<String, RestructuredSimpleAttribute> getTheSimpleAttributes() {
        return theSimpleAttributes;
    }

    public Map<String, RestructuredComposedAttribute> getTheComposedAttributes() {
        return theComposedAttributes;
    }

    /**
     * Returns the live key set of theRelLinks, so it reflects links added later and must not be
     * altered while iterated.
     */
    public Collection<String> getConnectedObjects() {
        return theRelLinks.keySet();
    }

    /**
     * Returns null, not an empty collection, for an object this relationship has no links to.
     */
    public Collection<RestructuredRelLink> getTheRelLinks(String objName) {
        if (theRelLinks.get(objName) == null) {
            return null;
        }
        return theRelLinks.get(objName).values();
    }

    protected void addARestructuredSimpleAttribute(RestructuredSimpleAttribute a) {
        theSimpleAttributes.put(a.getInternalName(), a);
    }

    protected void addARelLink(RestructuredRelLink l) {
        if (!theRelLinks.containsKey(l.getTheEntity().getInternalName())) {
            theRelLinks.put(l.getTheEntity().getInternalName(), new LinkedHashMap<String, RestructuredRelLink>());
        }
        theRelLinks.get(l.getTheEntity().getInternalName()).put(l.getInternalName(), l);
    }

    @Override
    public String toString() {
        result.setLength(0);
        result.append(internalName).append(" - ");
        result.append(displayedName).append("(");
        for (RestructuredSimpleAttribute a : theSimpleAttributes.values()) {
            result.append(a.toString()).append(",");
        }
        result.setLength(result.length() - 1);
        result.append(")\n");

        return result.toString();
    }

    public void setPKeyLink(String pKeyLink) {
        this.pKeyLink = pKeyLink;
    }

    public void setAsTable(boolean asTable) {
        this.asTable = asTable;
    }

    /**
     * Lists unsolved single-valued composed attributes with at least two components, the ones that
     * can still be split into simple attributes.
     */
    public ArrayList<RestructuredComposedAttribute> getUnsolvedSVRCA() {
        ArrayList<RestructuredComposedAttribute> temp = new ArrayList<>();
        for (RestructuredComposedAttribute a : theComposedAttributes.values()) {
            if (!a.isSolved() && a.getMaxcard().equals("1")) {
                if (a.getTheSimpleAttributes().size() >= 2) {
                    temp.add(a);
                }
            }
        }
        return temp;
    }

    /**
     * Unlike getUnsolvedSVRCA this has no size filter, so every solved single-valued composed
     * attribute is returned.
     */
    public ArrayList<RestructuredComposedAttribute> getSolvedSVRCA() {
        ArrayList<RestructuredComposedAttribute> temp = new ArrayList<>();
        for (RestructuredComposedAttribute a : theComposedAttributes.values()) {
            if (a.isSolved() && a.getMaxcard().equals("1")) {
                temp.add(a);
            }
        }
        return temp;
    }

    /**
     * toBeSolved must name an existing composed attribute. Each component is copied as a new
     * simple attribute with minimum cardinality 0 and stored under the copy's internal name,
     * replacing any simple attribute with that name; the composed attribute is then marked solved
     * so output skips it.
     */
    public void solveSVComposedAttribute(String toBeSolved) throws MyException {
        RestructuredComposedAttribute rca = theComposedAttributes.get(toBeSolved);

        for (RestructuredSimpleAttribute rsa : rca.getTheSimpleAttributes()) {
            RestructuredSimpleAttribute rsaNew = new RestructuredSimpleAttribute(rsa, null);
            rsaNew.setMincard("0");
            theSimpleAttributes.put(rsaNew.getInternalName(), rsaNew);
        }
        rca.setSolved(true);
    }

    /**
     * Removes the simple attributes keyed by the components' internal names, undoing
     * solveSVComposedAttribute when the copies kept those names, and marks the composed attribute
     * unsolved.
     */
    public void unsolveSVComposedAttribute(String toBeSolved) throws MyException {
        RestructuredComposedAttribute rca = theComposedAttributes.get(toBeSolved);

        for (RestructuredSimpleAttribute rsa : rca.getTheSimpleAttributes()) {
            theSimpleAttributes.remove(rsa.getInternalName());
        }
        rca.setSolved(false);
    }
}
