/*
 * Holds a composed attribute of the conceptual schema: its displayed and internal names, its
 * cardinality and a fixed list of simple components, which RestructuredComposedAttribute reads to
 * build its own components. Its SQL type is never set here.
 */
package selnevik.blogic.conceptual;

import selnevik.blogic.BLAttribute;

import java.io.Serializable;
import java.util.List;

/**
 * An attribute of the conceptual schema made of simple components.
 */
public class ConceptualComposedAttribute extends BLAttribute implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<ConceptualSimpleAttribute> theSimpleAttributes;

    public ConceptualComposedAttribute(String displayedName, String internalName, String mincard, String maxcard,
            ConceptualSimpleAttribute... components) {
        super(displayedName, internalName, internalName);
        setMincard(mincard);
        setMaxcard(maxcard);
        // List.of keeps the components in argument order and makes the list unmodifiable; a null
        // component or a null array throws NullPointerException.
        theSimpleAttributes = List.of(components);
    }

    public List<ConceptualSimpleAttribute> getTheSimpleAttributes() {
        return theSimpleAttributes;
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
