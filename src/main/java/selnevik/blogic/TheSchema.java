package selnevik.blogic;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schema's objects by internal name, in insertion order.
 */
public abstract class TheSchema implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, BLObject> theBLObjects = new LinkedHashMap<>();
    /** Counter behind getNewObjectInternalName. */
    private long longOID;
    protected StringBuilder result = new StringBuilder();

    public abstract String toXMLString(String startTab, String baseTab);

    /**
     * An object with the internal name of one already there replaces it.
     */
    public void addABLObject(BLObject o) {
        theBLObjects.put(o.getInternalName(), o);
    }

    public BLObject getABLObject(String internalName) {
        return theBLObjects.get(internalName);
    }

    public Collection<BLObject> getTheBLObjects() {
        return theBLObjects.values();
    }

    public void removeAnObject(BLObject o) {
        theBLObjects.remove(o.getInternalName());
    }

    public boolean objDisplayedNameExists(String displayedName) {
        for (BLObject o : theBLObjects.values()) {
            if (o.getDisplayedName().equals(displayedName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new name at each call: "OID0", "OID1", ...
     */
    public String getNewObjectInternalName() {
        return "OID" + longOID++;
    }

    /**
     * Appends to result an element called elementName that holds each object's XML.
     */
    protected void BLObjectsToXML(Collection<? extends BLObject> objects, String startTab, String baseTab, String elementName) {
        result.append(startTab).append("<").append(elementName).append(">\n");
        for (BLObject o : objects) {
            result.append(o.toXMLString(startTab + baseTab, baseTab)).append("\n");
        }
        result.append(startTab).append("</").append(elementName).append(">\n");
    }
}
