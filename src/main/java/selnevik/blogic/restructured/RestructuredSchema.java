/*
 * Stores restructured entities and relationships in the schema's single insertion-ordered map and
 * offers typed views of them by filtering on each object's class. Each view is a new list built on
 * every call, so adding to or removing from it leaves the schema unchanged.
 */
package selnevik.blogic.restructured;

import selnevik.blogic.BLObject;
import selnevik.blogic.TheSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Built empty; callers add the entities first, then the relationships.
 */
public class RestructuredSchema extends TheSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    public Collection<RestructuredEntity> getTheRestructuredEntities() {
        Collection<RestructuredEntity> entities = new ArrayList<>();
        for (BLObject o : getTheBLObjects()) {
            if (o instanceof RestructuredEntity re) {
                entities.add(re);
            }
        }
        return entities;
    }

    /**
     * The relationships that are not entities.
     */
    public Collection<RestructuredRelationship> getTheRestructuredRelationships() {
        Collection<RestructuredRelationship> relationships = new ArrayList<>();
        for (BLObject o : getTheBLObjects()) {
            if (o instanceof RestructuredRelationship rr && !(o instanceof RestructuredEntity)) {
                relationships.add(rr);
            }
        }
        return relationships;
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        // Empties the buffer first so that a second call does not append the schema's XML twice.
        result.setLength(0);
        // Entities are written before relationships, each kind inside its own element:
        // RestructuredEntities holds every entity's XML, indented by startTab plus baseTab.
        BLObjectsToXML(getTheRestructuredEntities(), startTab, baseTab, "RestructuredEntities");
        BLObjectsToXML(getTheRestructuredRelationships(), startTab, baseTab, "RestructuredRelationships");
        return result.toString();
    }
}
