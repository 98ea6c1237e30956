package selnevik.blogic;

import org.w3c.dom.Node;

public class BLUtils {

    private BLUtils() {
    }

    /**
     * The value of theNode's XML attribute name, or null when it has none.
     */
    public static String readXMLElement(Node theNode, String name) {
        Node attribute = theNode.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * The first child of theNode called name, or null.
     */
    public static Node gettingNodeByName(Node theNode, String name) {
        for (int i = 0; i < theNode.getChildNodes().getLength(); i++) {
            if (theNode.getChildNodes().item(i).getNodeName().equals(name)) {
                return theNode.getChildNodes().item(i);
            }
        }
        return null;
    }
}
