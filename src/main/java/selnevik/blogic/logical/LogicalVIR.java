/*
 * Holds one foreign-key reference from a source table to a referred table as two column lists
 * filled by addColumns. It turns them into a FOREIGN KEY clause for LogicalTable's CREATE TABLE
 * output. The clause ends in a comma, which the enclosing statement relies on when trimming its
 * last clause.
 */
package selnevik.blogic.logical;

import selnevik.blogic.BLObject;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * VIR - Virtual Internal Reference. It is an artificial pointer generated between the columns
   of two tables when during the strategy some information is propagated between the two 
   tables. This information can be used when joins are possible.
 */
public class LogicalVIR extends BLObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private LogicalTable referredTable, sourceTable;
    /**
     * Entry i of referencingColumns refers to entry i of referredColumns.
     */
    private ArrayList<LogicalColumn> referencingColumns, referredColumns;

    public LogicalVIR(String displayedName, String internalName, String sourceObjInternalName, LogicalTable referredTable, 
                      LogicalTable sourceTable) throws MyException {
        super(displayedName, internalName, sourceObjInternalName);
        this.referredTable = referredTable;
        this.sourceTable = sourceTable;
        referencingColumns = new ArrayList<LogicalColumn>();
        referredColumns = new ArrayList<LogicalColumn>();

    }

    /**
     * Both lists grow together, which keeps each referencing column paired with the column it
     * points to.
     */
    public void addColumns(LogicalColumn from, LogicalColumn to){
        referencingColumns.add(from);
        referredColumns.add(to);

    }

    /**
     * Referencing column Person and referred column id in table Person give FOREIGN KEY (Person)
     * REFERENCES Person(id), and each one-character trim removes a trailing comma.
     */
    public String toSQLString(){
        result.setLength(0);
        result.append("FOREIGN KEY (");
        for (LogicalColumn c : referencingColumns){
            result.append(c.getDisplayedName()).append(",");
        }
        result.setLength(result.length() -1);
        result.append(") ");
        result.append("REFERENCES ").append(referredTable.getDisplayedName()).append("(");
        for (LogicalColumn c : referredColumns){
            result.append(c.getDisplayedName()).append(",");
        }
        result.setLength(result.length() -1);
        result.append("),");
        return result.toString();
    }

    @Override
    public void toHTMLStringBuilder() {
    	// Shows the source name and the internal name joined by a dash when they differ; otherwise
    	// only the internal name.
    	result.setLength(0);
        if (sourceObjInternalName!=null && !sourceObjInternalName.equals(internalName)){
            result.append(sourceObjInternalName);
            result.append(" - ");
        }
        result.append(internalName);
    }

    @Override
    public String toXMLString(String startTab, String baseTab) {
        // VIRs have no XML form, and calling this throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ArrayList<LogicalColumn> getReferencingColumns() {
        return referencingColumns;
    }

    public ArrayList<LogicalColumn> getReferredColumns() {
        return referredColumns;
    }

    public LogicalTable getReferredTable() {
        return referredTable;
    }

    public LogicalTable getSourceTable() {
        return sourceTable;
    }

    
    
}
