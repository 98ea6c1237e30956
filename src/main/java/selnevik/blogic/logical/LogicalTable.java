/*
 * Builds one relational table of the logical schema from a restructured entity, a restructured
 * relationship or an XML node, and renders it as HTML, XML, plain text or a CREATE TABLE
 * statement. Columns, foreign-key references (VIRs) and named keys live in three maps. Each key
 * holds column internal names, and pKey names the entry of theKeys used as the primary key.
 * AddAVIR copies the primary-key columns of an already built referred table into this one, so
 * referred tables must be in the schema before the tables that refer to them. The renderers write
 * into the inherited result buffer.
 */
package selnevik.blogic.logical;

import selnevik.blogic.BLObject;
import selnevik.blogic.BLUtils;
import selnevik.blogic.restructured.RestructuredEntity;
import selnevik.blogic.restructured.RestructuredRelLink;
import selnevik.blogic.restructured.RestructuredRelationship;
import selnevik.blogic.restructured.RestructuredSimpleAttribute;
import selnevik.gui.MyException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Node;

/**
 * The LogicalTable class contains the description of the logical table.
 *
 */
public class LogicalTable extends BLObject {

    private static final long serialVersionUID = 1L;
    /** Contains the columns */
    private Map<String, LogicalColumn> theColumns = new LinkedHashMap<String, LogicalColumn>();
    /** Contains the Virtual Internal References */
    private Map<String, LogicalVIR> theVIRs = new LinkedHashMap<String, LogicalVIR>();
    /** Contains the Keys */
    private Map<String, Collection<String>> theKeys = new TreeMap<String, Collection<String>>();
    /** Contains the selected PK*/
    private String pKey;
    /** Contains the DBMS name */
    private String dbmsName;

    /**
     * Describes only table attributes and column children, which is what toXMLString writes and
     * the XML constructor reads; keys, VIRs and the primary key have no element here.
     */
    public static String getDTD() {
        return "<!ELEMENT LogicalTable (LogicalColumn*)>\n"
                + "<!ATTLIST LogicalTable internalName CDATA #REQUIRED>\n"
                + "<!ATTLIST LogicalTable displayedName CDATA #REQUIRED>\n"
                + "<!ATTLIST LogicalTable sourceObjInternalName CDATA #REQUIRED>\n"
                + "<!ELEMENT LogicalColumn EMPTY>\n"
                + "<!ATTLIST LogicalColumn internalName CDATA #REQUIRED>\n"
                + "<!ATTLIST LogicalColumn displayedName CDATA #REQUIRED>\n"
                + "<!ATTLIST LogicalColumn sourceObjInternalName CDATA #REQUIRED>\n"
                + "<!ATTLIST LogicalColumn sqlType CDATA #REQUIRED>\n"
                + "<!ATTLIST LogicalColumn isNotNull (true|false) #REQUIRED>\n";
    }


    /**
     * Shared by the public constructors; keeps the DBMS name that AddAVIR later uses to convert
     * serial column types.
     */
    private LogicalTable(String displayedName, String internalName, String sourceObjInternalName, String dbmsName) throws MyException {
        super(displayedName, internalName, sourceObjInternalName);
        this.dbmsName = dbmsName;
    }


    /**
     * Constructor for LogicalTable based on RestructuredEntity
     */
    public LogicalTable(RestructuredEntity re, LogicalSchema theSChema)
        throws MyException {

        // The entity's internal name serves as both the internal name and the source object name.
        this(re.getDisplayedName(), re.getInternalName(), re.getInternalName(),
             theSChema.getDbmsName());
        // An entity without a primary identifier leaves pKey null, which the renderers treat as
        // having no primary key.
        if(re.getPIdentifier() != null)
            setPKey(re.getPIdentifier());
        //Add the VirtualInternalReference columns for relational links
        for (RestructuredRelLink rl1 : re.getIDLinks()){
            // For each identifying link, every other link of the same relationship points to a
            // table whose primary-key columns are copied in and added to the key named by this
            // entity's primary identifier.
            for (String e : rl1.getTheRelationship().getConnectedObjects()){
                for (RestructuredRelLink rl2 : rl1.getTheRelationship().getTheRelLinks(e)){
                    // Skips the identifying link itself, so only the opposite sides of the
                    // relationship are referenced.
                    if (!rl1.getInternalName().equals(rl2.getInternalName())) {
                        // The cast assumes the referred table was built earlier and registered
                        // under the connected object's name.
                        LogicalTable referredTable = (LogicalTable) theSChema.getABLObject(e);
                        AddAVIR(theSChema, referredTable, rl1.getInternalName(),
                                rl2.getInternalName(), re.getPIdentifier());
                    }
                }
            }
        }

        //Add the simple columns; a solved multi-valued attribute has a table of its own
        for (RestructuredSimpleAttribute rsa : re.getTheSimpleAttributes().values()){
            if (rsa.getMaxcard().equals("N") && rsa.isSolved())
                continue;
            addAColumn(rsa, rsa.getInternalName());
        }

    }
    /**
     * Constructor for LogicalTable based on RestructuredRelationship
     */
    public LogicalTable(RestructuredRelationship rr, LogicalSchema theSChema)
        throws MyException {
        this(rr.getDisplayedName(), rr.getInternalName(), rr.getInternalName(), theSChema.getDbmsName());

        //Add the simple columns
        for (RestructuredSimpleAttribute rsa : rr.getTheSimpleAttributes().values()){
            addAColumn(rsa, rsa.getInternalName());
        }

        //Add the links
        if (rr.isNN()){ //create new primary key id0 and add all the columns to it
            // Link name serves as both the column source name and the VIR name. Every referenced
            // key column joins id0, so between A and B the key is A's key columns plus B's.
            LogicalTable referredTable;
            for (String e : rr.getConnectedObjects()){
                for (RestructuredRelLink rl : rr.getTheRelLinks(e)){
                    referredTable = (LogicalTable) theSChema.getABLObject(rl.getTheEntity().getInternalName());
                    AddAVIR(theSChema, referredTable, rl.getInternalName(), rl.getInternalName(), "id0");
                }
            }
            // id0 already exists in theKeys because AddAVIR created it, as long as at least one
            // link was processed.
            setPKey("id0");
        }
        else { //only the columns of the primary key link form the key id0
            LogicalTable referredTable;
            // Only the link returned by getPKeyLink contributes to id0. Other links still get
            // foreign-key columns, but AddAVIR receives null, so they join no key.
            RestructuredRelLink pkLink = rr.getPKeyLink();
            for (String e : rr.getConnectedObjects()){
                for (RestructuredRelLink rl : rr.getTheRelLinks(e)){
                    referredTable = (LogicalTable) theSChema.getABLObject(rl.getTheEntity().getInternalName());
                    if (rl.getInternalName().equals(pkLink.getInternalName())){
                        AddAVIR(theSChema, referredTable, rl.getInternalName(), rl.getInternalName(), "id0");
                    }
                    else {
                        AddAVIR(theSChema, referredTable, rl.getInternalName(), rl.getInternalName(), null);
                    }
                }
            }
            setPKey("id0");
        }
    }

    /**
     *
     * Constructor based on XML file loading
     */
    public LogicalTable(Node theNode, String dbmsName) throws MyException {
        // Only column children are read back. theKeys, theVIRs and pKey stay empty or null because
        // the XML format has no elements for them.
        this(BLUtils.readXMLElement(theNode, "displayedName"),
                BLUtils.readXMLElement(theNode, "internalName"),
                BLUtils.readXMLElement(theNode, "sourceObjInternalName"), dbmsName);

        // The name check skips children that are not columns, such as whitespace text nodes.
        for (int i = 0; i < theNode.getChildNodes().getLength(); i++) {
            if (theNode.getChildNodes().item(i).getNodeName().equals("LogicalColumn")) {
                theColumns.put(BLUtils.readXMLElement(theNode.getChildNodes().item(i), "internalName"),
                               new LogicalColumn(theNode.getChildNodes().item(i)));

            }
        }
    }

    /**
     * YOU SHOULD ADD THE APPROPIATE COLUMNS THIS WAY: IF THE REFERRED TABLE HAS MULTICOLUMN KEYS
     * (DOUBLE,TRIPLE, ETC.) THEY MUST BE ADDED BEFORE ONE COLUMN KEYS IN THE REFERRING TABLE
     */
    public void AddAVIR(LogicalSchema theLSchema, LogicalTable referredTable, String addedColSourceName,
            String addedVirSourceName, String idName)throws MyException{
        // A null idName means the added columns join no key. Otherwise the key entry is created
        // once and reused, so repeated calls with the same name grow one composite key.
        if (idName != null && !theKeys.containsKey(idName)){
            theKeys.put(idName, new LinkedHashSet<String>());
        }

        String addedLCDisplayedName;
        LogicalColumn lc;
        // The VIR is stored under its source name; a second call with the same name replaces the
        // map entry.
        theVIRs.put(addedVirSourceName, new LogicalVIR(addedVirSourceName,
                                                       addedVirSourceName,
                                                       addedVirSourceName,
                                                       referredTable,
                                                       this));

        // Walks the referred table's primary-key columns, so the referred table needs a non-null
        // pKey present in its theKeys. Each copied column is paired with its source column in the
        // VIR.
        for (String s : referredTable.getTheKeys().get(referredTable.getPKey())){
            // With a one-column key, the new column takes the referred table's displayed name,
            // e.g. Person. With a composite key, each new column gets the table name in lower case
            // plus the column name in upper case, e.g. person and id give personID. newColumnName
            // then adds a counter if the name is taken.
            if (referredTable.getTheKeys().get(referredTable.getPKey()).size() == 1 ){
                addedLCDisplayedName = newColumnName(referredTable.getDisplayedName());
            } else {
                addedLCDisplayedName = newColumnName(
                            referredTable.getDisplayedName().toLowerCase() +
                            referredTable.theColumns.get(s).getDisplayedName().toUpperCase());
            }

            // The new column copies its definition from the referred column, but gets a fresh
            // internal name from the schema.
            lc = new LogicalColumn(addedLCDisplayedName, referredTable.getTheColumns().get(s),
                                   addedColSourceName, theLSchema.getNewObjectInternalName());

            // If the referring column is serial, turn it to the relevant type in function
            // of the DBMS
            if (lc.getSqlType().equals("serial") && dbmsName != null){
                // A serial type generates its own values, which a referencing column must not do.
                // It is turned into the plain integer type that serial stands for in each DBMS;
                // any other DBMS name keeps serial.
                if (dbmsName.equals("PostgreSQL")){
                    lc.setSqlType("integer");
                }
                if (dbmsName.equals("MySQL")) {
                    lc.setSqlType("bigint unsigned");
                }
            }

            // The column is stored in the table before it joins the VIR and the key, so every name
            // in the key resolves in theColumns.
            theColumns.put(lc.getInternalName(), lc);
            theVIRs.get(addedVirSourceName).addColumns(lc,  referredTable.getTheColumns().get(s));
            if (idName != null){
                theKeys.get(idName).add(lc.getInternalName());
            }
        }
    }

    /**
     * Returns prefix as it is when free, otherwise the first free prefix followed by 0, 1, 2 and
     * so on. With Person and Person0 taken, i=0 clashes and i=1 is free, giving Person1.
     */
    private String newColumnName(String prefix){
        if (!colDisplayedNameExists(prefix)){
            return prefix;
        }
        int i = 0;
        while (colDisplayedNameExists(prefix + i)) {
            i++;
        }
        return prefix + i;

    }

    /**
     * Exact, case-sensitive comparison against displayed names, so Person and person count as
     * different.
     */
    private boolean colDisplayedNameExists(String name){
        for (LogicalColumn lc : theColumns.values()){
            if (lc.getDisplayedName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Stores the column under the given internal name, replacing any column already there. Then it
     * enrolls the column in each key named by the attribute's split identifier names. An attribute
     * in two identifiers joins both keys, and calls sharing a key name build a composite key.
     */
    public void addAColumn(RestructuredSimpleAttribute rsa, String internalName) throws MyException {

        theColumns.put(internalName, new LogicalColumn(rsa, internalName));

        for (String id : rsa.getSplittedIdNames()){
            if (!theKeys.containsKey(id)){
                theKeys.put(id, new LinkedHashSet<String>());
            }
            theKeys.get(id).add(internalName);
        }

    }

    /**
     * Writes one HTML row per column: the displayed name (underlined when in the primary key), the
     * SQL type, then optional M and U cells. One AK row follows for each multi-column alternate
     * key. The optional cells are decided first so the header gets the right column count.
     */
    @Override
    public void toHTMLStringBuilder() {

        boolean mCol = false;
        for (LogicalColumn lC : theColumns.values()) {
            // mCol is set only when a primary key exists and some non-key column has a minimum
            // cardinality other than 0. This keeps theKeys.get(pKey) non-null wherever the M cell
            // is written below.
            if (!lC.getMincard().equals("0") && pKey != null &&
                !theKeys.get(pKey).contains(lC.getInternalName())){
                mCol = true;
            }
        }

        // The sorted set gathers the columns of one-column alternate keys; composite keys are
        // shown as AK rows instead.
        TreeSet<String> uCols = new TreeSet<String>();
        for (String s : theKeys.keySet()){
            if (s.equals(pKey) || theKeys.get(s).size() > 1){
                continue;
            }
            uCols.addAll(theKeys.get(s));
        }

        // Two base cells, name and type, plus one each for M and U; with both present, nCols is 4.
        int nCols = 2;
        if (mCol) {
            nCols++;
        }
        if (!uCols.isEmpty()){
            nCols++;
        }

        super.HtmlTableHead(nCols);
        for (LogicalColumn lC : theColumns.values()) {
            result.append("<tr><td id=\"first\">");
            if (pKey != null){
                if (theKeys.get(pKey).contains(lC.getInternalName())) {
                    result.append("<u>").append(lC.getDisplayedName()).append("</u></td>");
                } else {
                    result.append(lC.getDisplayedName()).append("</td>");
                }
            } else {
                result.append(lC.getDisplayedName()).append("</td>");
            }
            result.append("<td>").append(lC.getSqlType()).append("</td>");
            if (mCol) {
                // Primary-key columns get a blank cell, whatever their cardinality.
                if (theKeys.get(pKey).contains(lC.getInternalName())) {
                    result.append("<td>&nbsp;</td>");
                } else if (lC.getMincard().equals("1")) {
                    result.append("<td>M</td>");
                } else {
                    result.append("<td>&nbsp;</td>");
                }
            }
            if (!uCols.isEmpty()){
                if (uCols.contains(lC.getInternalName())){
                    result.append("<td>U</td>");
                } else {
                    result.append("<td>&nbsp;</td>");
                }
            }
        }

        // One-column keys already appear in the U cell, so only multi-column alternate keys get
        // their own row.
        for (String s : theKeys.keySet()) {
            if (s.equals(pKey) || theKeys.get(s).size() == 1) {
                continue;
            } else {
                result.append("<tr><td colspan=\"").append(nCols).append("\">AK:&nbsp;");
                for (String c : theKeys.get(s)) {
                    result.append(theColumns.get(c).getDisplayedName()).append(", ");
                }
                // Drops the comma and space after the last column name.
                result.setLength(result.length() - 2);
                result.append("</td></tr>");
            }
        }

        result.append("</table>");
    }

    /**
     * A table without columns becomes a self-closing element; otherwise each column is nested one
     * baseTab deeper than startTab. Keys and VIRs are not written.
     */
    @Override
    public String toXMLString(String startTab, String baseTab) {

        if (theColumns.isEmpty()) {
            return startTab + "<LogicalTable displayedName=\"" + displayedName +
                   "\" internalName =\"" + internalName + "\" sourceObjInternalName =\"" +
                   sourceObjInternalName + "\" />";
        } else {

            // Clears the shared buffer so output from an earlier rendering does not carry over.
            result.setLength(0);
            result.append(startTab + "<LogicalTable displayedName=\"" + displayedName +
                          "\" internalName =\"" + internalName + "\" sourceObjInternalName =\"" +
                          sourceObjInternalName + "\" >\n");

            for (LogicalColumn lC : theColumns.values()) {
                result.append(lC.toXMLString(startTab + baseTab, baseTab)).append("\n");
            }

            result.append(startTab + "</LogicalTable>");
            return result.toString();
        }

    }

    public Map<String, LogicalColumn> getTheColumns(){
        return theColumns;
    }

    public Map<String, Collection<String>> getTheKeys(){
        return theKeys;
    }

    /**
     * Produces text like Person(id,name) {id0=[c1]} and a newline. The trailing comma is removed
     * only when at least one column was written.
     */
    @Override
    public String toString(){
        result.setLength(0);
        result.append(displayedName).append("(");
        for (LogicalColumn c : theColumns.values()){
            result.append(c.getDisplayedName()).append(",");
        }
        if (!(theColumns.isEmpty())){
            result.setLength(result.length() -1);
        }
        result.append(") ");
        result.append(theKeys);
        result.append("\n");
        return result.toString();
    }
    /**
     * Emits column definitions, the primary key, one UNIQUE clause for each other key and one
     * FOREIGN KEY clause per VIR. Each clause ends in a comma and newline, and the final
     * two-character trim removes the last one.
     */
    public String toSQLString(){
        result.setLength(0);
        result.append("CREATE TABLE ").append(displayedName).append(" (\n");

        for (LogicalColumn c : theColumns.values()){
            result.append(" ").append(c.toSQLString()).append(",\n");
        }
        // Keys hold internal names, which are turned back into displayed names because those are
        // the SQL column names.
        if (pKey != null){
            result.append(" PRIMARY KEY(");
            for(String k : theKeys.get(pKey)){
                result.append(theColumns.get(k).getDisplayedName()).append(", ");
            }
            result.setLength(result.length() -2);
            result.append("),\n");
        }
        // theKeys is a TreeMap, so UNIQUE clauses come out in key-name order.
        for (String s : theKeys.keySet()){
            if (pKey != null && s.equals(pKey))
                continue;
            result.append(" UNIQUE(");
            for(String k : theKeys.get(s)){
                result.append(theColumns.get(k).getDisplayedName()).append(", ");
            }
            result.setLength(result.length() -2);
            result.append("),\n");
        }
        for (String s: theVIRs.keySet()){
            result.append(" ").append(theVIRs.get(s).toSQLString()).append("\n");
        }

        if (!(theColumns.isEmpty())){
            result.setLength(result.length() -2);
        }
        result.append(");\n");
        return result.toString();
    }

    /**
     * Same statement, but a FOREIGN KEY clause is written only when its referred table is already
     * in solved. Callers that pass tables in dependency order get no references to tables not yet
     * created. The collection is updated in place.
     */
    public String toSQLString(Collection<String> solved){
        result.setLength(0);
        result.append("CREATE TABLE ").append(displayedName).append(" (\n");

        for (LogicalColumn c : theColumns.values()){
            result.append(" ").append(c.toSQLString()).append(",\n");
        }
        if (pKey != null){
            result.append(" PRIMARY KEY(");
            for(String k : theKeys.get(pKey)){
                result.append(theColumns.get(k).getDisplayedName()).append(", ");
            }
            result.setLength(result.length() -2);
            result.append("),\n");
        }
        for (String s : theKeys.keySet()){
            if (pKey != null && s.equals(pKey))
                continue;
            result.append(" UNIQUE(");
            for(String k : theKeys.get(s)){
                result.append(theColumns.get(k).getDisplayedName()).append(", ");
            }
            result.setLength(result.length() -2);
            result.append("),\n");
        }
        // Adding this table first lets references from the table to itself through.
        solved.add(this.internalName);
        for (String s: theVIRs.keySet()){
            if (solved.contains(theVIRs.get(s).getReferredTable().getInternalName())){
                result.append(" ").append(theVIRs.get(s).toSQLString()).append("\n");
                solved.add(s);//The VIR internal name should be unique
            }
        }

        if (!(theColumns.isEmpty())){
            result.setLength(result.length() -2);
        }
        result.append(");\n");
        return result.toString();
    }

    /**
     * The name should be a key present in theKeys, since the renderers call theKeys.get(pKey)
     * without a null check.
     */
    public void setPKey(String pKey) {
        this.pKey = pKey;
    }

    public String getPKey() {
        return pKey;
    }

    public Collection<LogicalVIR> getTheVIRs() {
        return theVIRs.values();
    }

    /**
     * Filters by the referred table's internal name and keeps the map's insertion order.
     */
    public Collection<LogicalVIR> getTheVIRs(String referredTable) {
        Collection<LogicalVIR> result = new LinkedHashSet<LogicalVIR>();
        for (LogicalVIR lv : theVIRs.values()){
            if (lv.getReferredTable().getInternalName().equals(referredTable)){
                result.add(lv);
            }
        }
        return result;
    }

    /**
     * Distinct internal names of the referred tables, sorted by the TreeSet.
     */
    public Collection<String> getReferredTables(){
        Collection<String> result = new TreeSet<String>();
        for (LogicalVIR lv : theVIRs.values()){
            result.add(lv.getReferredTable().getInternalName());
        }
        return result;
    }
}
