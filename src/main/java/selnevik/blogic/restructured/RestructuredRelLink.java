/*
 * Holds a link of the restructured schema between an entity and a relationship, with the entity's
 * minimum and maximum cardinality and the identifier the link joins, either read from a conceptual
 * link or given one by one. Every field is final and set once by a constructor; the getters only
 * return them.
 */
package selnevik.blogic.restructured;

import selnevik.blogic.BLObject;
import selnevik.blogic.conceptual.ConceptualRelLink;

import java.io.Serializable;

/**
 * Joins an entity to a relationship with the entity's cardinality in it; idName names the
 * entity's identifier that the link takes part in, or is null. The role that RestructuredSolver
 * passes (null) is not kept: nothing reads it.
 */
public class RestructuredRelLink extends BLObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String minCard;
    private final String maxCard;
    private final String idName;
    private final RestructuredEntity theEntity;
    /**
     * Both ends are stored as given; nothing here checks that the entity and the relationship
     * belong to the same schema.
     */
    private final RestructuredRelationship theRelationship;

    public RestructuredRelLink(String displayedName, String internalName, String sourceObjInternalName, String minCard,
            String maxCard, String idName, String role, RestructuredEntity theEntity,
            RestructuredRelationship theRelationship) {
        super(displayedName, internalName, sourceObjInternalName);
        this.minCard = minCard;
        this.maxCard = maxCard;
        this.idName = idName;
        this.theEntity = theEntity;
        this.theRelationship = theRelationship;
    }

    /**
     * Copies names, cardinality and idName from the conceptual link, using its internal name also
     * as the source object's name; the two ends come from the caller because the conceptual link
     * only refers to a ConceptualEntity.
     */
    public RestructuredRelLink(ConceptualRelLink theCRL, RestructuredEntity theEntity, RestructuredRelationship theRelationship) {
        this(theCRL.getDisplayedName(), theCRL.getInternalName(), theCRL.getInternalName(), theCRL.getMinCard(),
                theCRL.getMaxCard(), theCRL.getIdName(), null, theEntity, theRelationship);
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public RestructuredEntity getTheEntity() {
        return theEntity;
    }

    public RestructuredRelationship getTheRelationship() {
        return theRelationship;
    }

    public String getIdName() {
        return idName;
    }

    public String getMinCard() {
        return minCard;
    }

    public String getMaxCard() {
        return maxCard;
    }
}
