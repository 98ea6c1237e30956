package selnevik.blogic.conceptual;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An entity of the conceptual schema: a relationship's attributes, plus its identifiers.
 */
public class ConceptualEntity extends ConceptualRelationship implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Identifier name to the internal names of its attributes. */
    private final Map<String, Set<String>> theIdentifiers = new LinkedHashMap<>();

    public ConceptualEntity(String displayedName, String internalName) {
        super(displayedName, internalName);
    }

    public void addAnIdentifier(String idName, String... attributeInternalNames) {
        theIdentifiers.put(idName, new TreeSet<>(Set.of(attributeInternalNames)));
    }

    public Map<String, Set<String>> getTheIdentifiers() {
        return theIdentifiers;
    }
}
