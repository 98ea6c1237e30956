package selnevik.blogic.restructured;

import selnevik.blogic.BLAttribute;
import selnevik.blogic.conceptual.ConceptualSimpleAttribute;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class RestructuredSimpleAttribute extends BLAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer length;
    private Integer precision;
    private Integer scale;


    /**
     * Constructor that copies the attribute rsa.
     * The splittedIdNames set of identifiers (by default empty) are assigned with ids of theIDS for which rsa is
     * involved (according to the relevant hash map: ids into the key, involved attributes into the hashmap value).
     *
     * @param rsa the attribute to be copied
     * @param theIDS the identifiers, mapped to the names of the attributes they involve
     */
    public RestructuredSimpleAttribute(RestructuredSimpleAttribute rsa, Map<String, Set<String>> theIDS) throws MyException {
        // The internal name is passed twice, so the copy keeps the same internal name as rsa.
        super(rsa.getDisplayedName(), rsa.getInternalName(), rsa.getInternalName());
        this.setMincard(rsa.getMincard());
        this.setMaxcard(rsa.getMaxcard());
        this.setSqlType(rsa.getSqlType());
        this.length = rsa.getLength();
        this.precision = rsa.getPrecision();
        this.scale = rsa.getScale();
        if (theIDS != null) {
            for (String id : theIDS.keySet()) {
                // Every value in theIDS must be a non-null set; sourceObjInternalName is read only
                // after super(...) has run.
                if (theIDS.get(id).contains(this.sourceObjInternalName)) splittedIdNames.add(id);
            }
        }

    }

    /**
     * Constructor that initializes the attribute from a conceptual simple attribute.
     * The splittedIdNames set of identifiers which involve it (by default empty)
     * are initialized according to theIDS: the keys of theIDS containing the attribute belong to splittedIdNames
     *
     * @param csa the conceptual attribute from which the attribute is derived
     * @param theIDS the identifiers, mapped to the names of the attributes they involve
     */
    public RestructuredSimpleAttribute(ConceptualSimpleAttribute csa, Map<String, Set<String>> theIDS) throws MyException {
        super(csa.getDisplayedName(), csa.getInternalName(), csa.getInternalName());
        this.setMincard(csa.getMincard());
        this.setMaxcard(csa.getMaxcard());
        this.setSqlType(csa.getSqlType());
        this.length = csa.getLength();
        this.precision = csa.getPrecision();
        this.scale = csa.getScale();
        if (theIDS != null) {
            for (String id : theIDS.keySet()) {
                if (theIDS.get(id).contains(this.sourceObjInternalName)) splittedIdNames.add(id);
            }
        }

    }

    @Override
    public String toXMLString(String startTab, String baseTab) {

        // Without identifiers, the splittedIdNames XML attribute is left out entirely.
        if (splittedIdNames.isEmpty()) {
            return startTab + "<RestructuredSimpleAttribute internalName=\"" + this.internalName + "\" displayedName=\"" + this.displayedName + "\" minCard=\"" + this.getMincard() +
                    "\" maxCard=\"" + this.getMaxcard() + "\" sourceObjInternalName=\"" + this.sourceObjInternalName + "\"/>\n";
        } else {
            // The set's brackets are stripped, so ids {id0, id1} are written as
            // splittedIdNames="id0, id1".
            return startTab + "<RestructuredSimpleAttribute internalName=\"" + this.internalName + "\" displayedName=\"" + this.displayedName + "\" minCard=\"" + this.getMincard() +
                    "\" maxCard=\"" + this.getMaxcard() + "\" sourceObjInternalName=\"" + this.sourceObjInternalName + "\" splittedIdNames=\"" +
                    this.splittedIdNames.toString().replace("[", "").replace("]", "") + "\"/>\n";
        }
    }

    @Override
    public Collection<String> getSplittedIdNames() {
        // Returns the attribute's own collection, so changes made by a caller affect this
        // attribute.
        return this.splittedIdNames;
    }


    @Override
    public String toString() {
        // The shared buffer is emptied first so that repeated calls do not pile up text.
        this.result.setLength(0);
        this.result.append(this.displayedName);
        return this.result.toString();
    }

    /**
     * May be null when the source attribute had no length; the same holds for precision and scale.
     */
    public Integer getLength() {
        return length;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }

}
