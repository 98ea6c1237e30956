package selnevik.blogic.conceptual;

import selnevik.blogic.BLAttribute;

import java.io.Serializable;

/**
 * A simple attribute of the conceptual schema. Its sizes are the numbers in the SQL type's
 * parentheses: one number is a length, as in varchar(20); two are a precision and a scale, as in
 * numeric(5,2).
 */
public class ConceptualSimpleAttribute extends BLAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    public ConceptualSimpleAttribute(String displayedName, String internalName, String mincard, String maxcard, String sqlType) {
        super(displayedName, internalName, internalName);
        setMincard(mincard);
        setMaxcard(maxcard);
        setSqlType(sqlType);
    }

    private String[] sizes() {
        int open = sqlType.indexOf('(');
        return open < 0 ? new String[0] : sqlType.substring(open + 1, sqlType.indexOf(')', open)).split(",");
    }

    public Integer getLength() {
        String[] sizes = sizes();
        return sizes.length == 1 ? Integer.valueOf(sizes[0].trim()) : null;
    }

    public Integer getPrecision() {
        String[] sizes = sizes();
        return sizes.length == 2 ? Integer.valueOf(sizes[0].trim()) : null;
    }

    public Integer getScale() {
        String[] sizes = sizes();
        return sizes.length == 2 ? Integer.valueOf(sizes[1].trim()) : null;
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
