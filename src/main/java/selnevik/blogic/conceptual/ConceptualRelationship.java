/*
 * Collects a conceptual relationship's simple attributes, composed attributes and links to
 * entities; ConceptualEntity extends it to add identifiers. Links are grouped by the internal name
 * of their entity, so the keys of that map list the connected entities in the order they were
 * first linked.
 */
package selnevik.blogic.conceptual;

import selnevik.blogic.BLObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A relationship of the conceptual schema: its attributes, and its links grouped by the internal
 * name of the connected entity.
 */
public class ConceptualRelationship extends BLObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<ConceptualSimpleAttribute> theSimpleAttributes = new ArrayList<>();
    private final List<ConceptualComposedAttribute> theComposedAttributes = new ArrayList<>();
    /**
     * Several links to one entity, as in a recursive relationship, share one list under that
     * entity's key.
     */
    private final Map<String, List<ConceptualRelLink>> theRelLinks = new LinkedHashMap<>();

    public ConceptualRelationship(String displayedName, String internalName) {
        super(displayedName, internalName, internalName);
    }

    public void addASimpleAttribute(ConceptualSimpleAttribute a) {
        theSimpleAttributes.add(a);
    }

    public void addAComposedAttribute(ConceptualComposedAttribute a) {
        theComposedAttributes.add(a);
    }

    public void addARelLink(ConceptualRelLink l) {
        // The link's entity must not be null, because its internal name picks the list; the list
        // is made on the first link to that entity.
        theRelLinks.computeIfAbsent(l.getTheEntity().getInternalName(), k -> new ArrayList<>()).add(l);
    }

    public Collection<ConceptualSimpleAttribute> getConceptualSimpleAttributes() {
        return theSimpleAttributes;
    }

    public Collection<ConceptualComposedAttribute> getConceptualComposedAttributes() {
        return theComposedAttributes;
    }

    /**
     * A live view of the map's keys, so it also shows links added after it was taken.
     */
    public Collection<String> getConnectedObjects() {
        return theRelLinks.keySet();
    }

    /**
     * Returns null for an entity with no link here; the list returned is the one kept, so adding
     * to it changes this relationship.
     */
    public Collection<ConceptualRelLink> getTheRelLinks(String entityName) {
        return theRelLinks.get(entityName);
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
