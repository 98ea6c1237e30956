package selnevik.blogic;

import java.io.Serializable;

/**
 * Base of every object of a schema: its names and a shared output buffer.
 */
public abstract class BLObject implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String displayedName;
    protected String internalName;
    protected String sourceObjInternalName;
    /** Shared buffer of the text and HTML output; each builder empties it first. */
    protected StringBuilder result = new StringBuilder();

    public BLObject(String displayedName, String internalName, String sourceObjInternalName) {
        this.displayedName = displayedName;
        this.internalName = internalName;
        this.sourceObjInternalName = sourceObjInternalName;
    }

    public abstract String toXMLString(String startTab, String baseTab);

    /**
     * Leaves the object's HTML in result; subclasses write their own rows.
     */
    public void toHTMLStringBuilder() {
        HtmlTableHead(1);
        result.append("</table>");
    }

    /**
     * Starts result afresh with a table whose head row, spanning nCols columns, shows the name.
     */
    protected void HtmlTableHead(int nCols) {
        result.setLength(0);
        result.append("<table><tr><th colspan=\"").append(nCols).append("\">").append(displayedName).append("</th></tr>");
    }

    /**
     * The text that the last builder left, such as the HTML of toHTMLStringBuilder.
     */
    public String getResult() {
        return result.toString();
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public String getInternalName() {
        return internalName;
    }
}
