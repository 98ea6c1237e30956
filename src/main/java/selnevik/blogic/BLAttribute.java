package selnevik.blogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

/**
 * An attribute or column: SQL type, cardinality ("0", "1", "N"), the identifiers it belongs to,
 * and, once solved, the names of the objects its solution added.
 */
public abstract class BLAttribute extends BLObject {

    private static final long serialVersionUID = 1L;
    protected String sqlType;
    private String mincard;
    private String maxcard;
    protected Collection<String> splittedIdNames = new TreeSet<>();
    private boolean solved;
    private final ArrayList<String> addedObjects = new ArrayList<>();
    /**
     * How the attribute's HTML row is written: with an identifier cell, with a cardinality cell
     * (on by default, as in a relationship's table), and which identifier is the primary one.
     */
    private boolean idColumn;
    private boolean cardColumn = true;
    private String pID;

    public BLAttribute(String displayedName, String internalName, String sourceObjInternalName) {
        super(displayedName, internalName, sourceObjInternalName);
    }

    /**
     * Appends the attribute's row: its name, underlined when it is part of the primary
     * identifier, its type, then the cardinality and identifier cells when they are shown.
     */
    public void appendHTMLToStringBuilder(StringBuilder sb) {
        sb.append("<tr><td id=\"first\">");
        if (pID != null && splittedIdNames.contains(pID)) {
            sb.append("<u>").append(displayedName).append("</u>");
        } else {
            sb.append(displayedName);
        }
        sb.append("</td><td>").append(sqlType).append("</td>");
        if (cardColumn) {
            sb.append("<td>(").append(mincard).append(",").append(maxcard).append(")</td>");
        }
        if (idColumn) {
            sb.append("<td>").append(splittedIdNames.isEmpty() ? "&nbsp;" : String.join(", ", splittedIdNames)).append("</td>");
        }
        sb.append("</tr>");
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getMincard() {
        return mincard;
    }

    public void setMincard(String mincard) {
        this.mincard = mincard;
    }

    public String getMaxcard() {
        return maxcard;
    }

    public void setMaxcard(String maxcard) {
        this.maxcard = maxcard;
    }

    public Collection<String> getSplittedIdNames() {
        return splittedIdNames;
    }

    public boolean isSolved() {
        return solved;
    }

    public void setSolved(boolean solved) {
        this.solved = solved;
    }

    public ArrayList<String> getAddedObjects() {
        return addedObjects;
    }

    public void setIdColumn(boolean idColumn) {
        this.idColumn = idColumn;
    }

    public void setCardColumn(boolean cardColumn) {
        this.cardColumn = cardColumn;
    }

    public void setpID(String pID) {
        this.pID = pID;
    }
}
