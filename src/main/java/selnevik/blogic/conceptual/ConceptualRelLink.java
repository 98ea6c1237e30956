package selnevik.blogic.conceptual;

import selnevik.blogic.BLObject;

import java.io.Serializable;

/**
 * Joins an entity to a relationship with the entity's cardinality in it. idName, when not null,
 * names the entity's identifier that the link takes part in.
 */
public class ConceptualRelLink extends BLObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private final ConceptualEntity theEntity;
    private final String minCard;
    private final String maxCard;
    private final String idName;

    public ConceptualRelLink(String displayedName, String internalName, ConceptualEntity theEntity, String minCard,
            String maxCard, String idName) {
        super(displayedName, internalName, internalName);
        this.theEntity = theEntity;
        this.minCard = minCard;
        this.maxCard = maxCard;
        this.idName = idName;
    }

    public ConceptualEntity getTheEntity() {
        return theEntity;
    }

    public String getMinCard() {
        return minCard;
    }

    public String getMaxCard() {
        return maxCard;
    }

    public String getIdName() {
        return idName;
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
