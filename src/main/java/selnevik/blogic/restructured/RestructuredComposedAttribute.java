/*
 * Turns a conceptual composed attribute into its restructured form by copying the name and
 * cardinality and converting each component to a RestructuredSimpleAttribute, and writes the
 * attribute as one HTML table row. The row is built in the shared result buffer, which
 * toHTMLString empties first, so a later builder call on the same object overwrites the returned
 * text's source.
 */
package selnevik.blogic.restructured;

import selnevik.blogic.BLAttribute;
import selnevik.blogic.conceptual.ConceptualComposedAttribute;
import selnevik.blogic.conceptual.ConceptualSimpleAttribute;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An attribute made of simple components. It is never written to XML.
 */
public class RestructuredComposedAttribute extends BLAttribute implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<RestructuredSimpleAttribute> theSimpleAttributes = new ArrayList<>();

    public RestructuredComposedAttribute(ConceptualComposedAttribute cca) throws MyException {
        super(cca.getDisplayedName(), cca.getInternalName(), cca.getInternalName());
        setMincard(cca.getMincard());
        setMaxcard(cca.getMaxcard());
        for (ConceptualSimpleAttribute csa : cca.getTheSimpleAttributes()) {
            // Components keep the conceptual order; if a conversion throws MyException, it leaves
            // this constructor and no object is made.
            theSimpleAttributes.add(new RestructuredSimpleAttribute(csa, null));
        }
    }

    public List<RestructuredSimpleAttribute> getTheSimpleAttributes() {
        return theSimpleAttributes;
    }

    /**
     * Its row in an entity's or relationship's table: the name, the components in the type's
     * place, the cardinality, and an empty identifier cell when idColumn.
     */
    public String toHTMLString(boolean idColumn) {
        result.setLength(0);
        result.append("<tr><td id=\"first\">").append(displayedName).append("</td><td>(");
        for (RestructuredSimpleAttribute rsa : theSimpleAttributes) {
            result.append(rsa.getDisplayedName()).append(", ");
        }
        // Drops the ", " left after the last component: with street and town the buffer ends in
        // "(street, town, ", which becomes "(street, town" before the closing parenthesis is
        // added.
        result.setLength(result.length() - 2);
        // Unlike appendHTMLToStringBuilder, this row always has a cardinality cell and never
        // underlines the name.
        result.append(")</td><td>(").append(getMincard()).append(",").append(getMaxcard()).append(")</td>");
        if (idColumn) {
            result.append("<td>&nbsp;</td>");
        }
        result.append("</tr>");
        return result.toString();
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        throw new UnsupportedOperationException("Composed attributes are not written to XML.");
    }
}
