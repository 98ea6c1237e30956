/*
 * Builds and holds the tables of a logical schema for a named DBMS. It is either restored from an
 * XML node or translated from a restructured schema. The translation sweeps the pending entity and
 * relationship names over and over. Once an item's dependencies are in the solved set, it is
 * turned into a table or into references added to an existing table, and the sweeps stop when one
 * of them resolves nothing new. Names still in unsolvedObjs afterwards are those that could not be
 * translated. Tables are stored through the inherited addABLObject and read back in insertion
 * order by getTheLogicalTables, which also feeds toXMLString and toString.
 */
package selnevik.blogic.logical;

import selnevik.blogic.BLObject;
import selnevik.blogic.BLUtils;
import selnevik.blogic.TheSchema;
import selnevik.blogic.restructured.RestructuredEntity;
import selnevik.blogic.restructured.RestructuredRelLink;
import selnevik.blogic.restructured.RestructuredRelationship;
import selnevik.blogic.restructured.RestructuredSchema;
import selnevik.gui.MyException;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;

public class LogicalSchema extends TheSchema implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * A TreeSet, so each sweep visits the pending names in sorted order.
   */
  private final Set<String> unsolvedObjs = new TreeSet<>();
  private String dbmsName;

  public static String getLogicalDTD() {
    return "<!ELEMENT LogicalSchema (LogicalTables?)>\n"
            + "<!ATTLIST LogicalSchema longOID CDATA #REQUIRED>\n"
            + "<!ELEMENT LogicalTables (LogicalTable*)>\n"
            + LogicalTable.getDTD() + "\n";
  }

  public LogicalSchema(String dbmsName) {
    this.dbmsName = dbmsName;
  }
  public LogicalSchema(Node theNode, String dbmsName) throws MyException {
    this(dbmsName);
    Node aNode = BLUtils.gettingNodeByName(theNode, "LogicalTables");
    // With no LogicalTables element the schema stays empty; only children named LogicalTable are
    // read, so text and other nodes are skipped.
    if (aNode != null) {
      for (int i = 0; i < aNode.getChildNodes().getLength(); i++) {
        if (aNode.getChildNodes().item(i).getNodeName().equals("LogicalTable")) {
          this.addABLObject(new LogicalTable(aNode.getChildNodes().item(i), dbmsName));
        }
      }
    }
  }

  public LogicalSchema(RestructuredSchema theRSchema, LogicalSchema oldSchema, String dbmsName) throws MyException {
    this(dbmsName);     
    unsolvedObjs.clear();
    // Holds the names translated so far and is passed to canBeTranslated to check an item's
    // dependencies.
    Set<String> solved = new LinkedHashSet<>();
    //entità ristrutturate da tradurre
      for (RestructuredEntity re : theRSchema.getTheRestructuredEntities()) {
      unsolvedObjs.add(re.getInternalName());
    }
    //relazioni ristrutturate da tradurre
      for (RestructuredRelationship rr : theRSchema.getTheRestructuredRelationships()) {
      unsolvedObjs.add(rr.getInternalName());
    }
    int nToBeSolved;
    // Repeats sweeps until a fixed point is reached. For example, if entity A depends on B and A
    // sorts first, sweep 1 skips A and translates B, leaving 1 name; sweep 2 translates A, leaving
    // 0; sweep 3 finds nothing to do and stops.
    do {
      nToBeSolved = unsolvedObjs.size();
      // The loop only adds to solved while iterating unsolvedObjs; removal waits until after the
      // sweep, so the iteration is never modified.
      for (String s : unsolvedObjs) {
        // Skips names already marked solved in this sweep, including relationships marked through
        // an entity's ID links below.
        if (solved.contains(s)) {
          continue;
        }
        if (theRSchema.getABLObject(s) instanceof RestructuredEntity) {
          RestructuredEntity theRE = (RestructuredEntity) theRSchema.getABLObject(s);
          if (theRE.canBeTranslated(solved)) {
           this.addABLObject(new LogicalTable(theRE, this));
            solved.add(theRE.getInternalName());

            // Relationships through which this entity is identified are marked solved along with
            // it; the inner loop adds the same name once per connected object, which a set
            // ignores.
            for (RestructuredRelLink rl1 : theRE.getIDLinks()) {
              for (String e : rl1.getTheRelationship().getConnectedObjects()) {
                solved.add(rl1.getTheRelationship().getInternalName());
              }
            }
          }
        } else if (theRSchema.getABLObject(s) instanceof RestructuredRelationship) {
          RestructuredRelationship theRR = (RestructuredRelationship) theRSchema.getABLObject(s);
          if (theRR.canBeTranslated(solved)) {
            // asATable picks the outcome: the relationship gets its own table, or its links become
            // references added to the table of the entity on its primary-key link.
            if (theRR.asATable()) {
              LogicalTable theTable = new LogicalTable(theRR, this);
              this.addABLObject(theTable);
              solved.add(theRR.getInternalName());
            } else {
              // Casts the object already stored for the entity on the primary-key link; each of
              // the relationship's other links then adds a reference from that table to the entity
              // table behind the link.
              LogicalTable theTable = (LogicalTable) this.getABLObject(theRR.getPKeyLink().getTheEntity().getInternalName());              
              for (String e : theRR.getConnectedObjects()) {                
                for (RestructuredRelLink rl : theRR.getTheRelLinks(e)) {                  
                  // Skips the primary-key link itself, so the table is not given a reference to
                  // itself through that link.
                  if (!rl.getInternalName().equals(theRR.getPKeyLink().getInternalName())) {
                    LogicalTable referredTable = (LogicalTable) this.getABLObject(rl.getTheEntity().getInternalName());
                    theTable.AddAVIR(this, referredTable, theRR.getPKeyLink().getInternalName(), rl.getInternalName(), null);
                  }
                }
              }
              solved.add(theRR.getInternalName());
            }
          }
        }
      }
      // Dropping every solved name here keeps later sweeps to the items still pending.
      unsolvedObjs.removeAll(solved);    
    } while (nToBeSolved != unsolvedObjs.size());
  }
  @Override
  public String toXMLString(String startTab, String baseTab) {
    result.setLength(0);
    //aLogicalSchema Element
    BLObjectsToXML(getTheLogicalTables(), startTab, baseTab, "LogicalTables");
    return result.toString();
  }

  public Collection<LogicalTable> getTheLogicalTables() {
    // Keyed by internal name in a LinkedHashMap, so tables come out in first-seen order and a
    // repeated name keeps its first position but holds the last object.
    Map<String, LogicalTable> theLogicalTables = new LinkedHashMap<>();
    for (BLObject o : getTheBLObjects()) {
      if (o instanceof LogicalTable) {
        theLogicalTables.put(o.getInternalName(), (LogicalTable) o);
      }
    }
    return theLogicalTables.values();
  }

  @Override
  public String toString() {
    result.setLength(0);
    result.append("Logical Schema\n");
    result.append(" Tables\n");
    for (LogicalTable theLT : getTheLogicalTables()) {
      result.append("  " + theLT.toString());
    }
    return result.toString();
  }
  

  /**
   * @return the unsolvedObjs
   */
  public Set<String> getUnsolvedObjs() {
    // Returns the live set, so a caller's changes affect this schema.
    return unsolvedObjs;
  }

  /**
   * @return the dbmsName
   */
  public String getDbmsName() {
    return dbmsName;
  }
  
}
