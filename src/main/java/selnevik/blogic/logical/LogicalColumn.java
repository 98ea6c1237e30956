/*
 * A relational column definition inside a logical schema. It can be built from a restructured
 * simple attribute, copied from another column under a new displayed name and source object, or
 * read back from an XML node, and it renders itself either as an XML element or as a SQL column
 * clause. Each constructor keeps the not-null flag and the minimum cardinality in step, with
 * mincard "1" meaning not null. Length, precision and scale are copied by the first two
 * constructors but are neither written by toXMLString nor read from XML, so a column rebuilt from
 * XML has them null.
 */
package selnevik.blogic.logical;

import selnevik.blogic.BLAttribute;
import selnevik.blogic.BLUtils;
import selnevik.blogic.restructured.RestructuredSimpleAttribute;
import selnevik.gui.MyException;

import java.io.Serializable;

import org.w3c.dom.Node;

public class LogicalColumn extends BLAttribute implements Serializable {

  private static final long serialVersionUID = 1L;
  Boolean isNotNull;
  private Integer length;
  private Integer precision;
  private Integer scale;

  public LogicalColumn(RestructuredSimpleAttribute rsa, String internalName) throws MyException {
    super(rsa.getDisplayedName(), internalName, rsa.getInternalName());
    // Only a mincard of exactly "1" makes the column not null; any other value, such as "0",
    // leaves it nullable.
    this.isNotNull = rsa.getMincard().equals("1");
    sqlType = rsa.getSqlType();
    length = rsa.getLength();
    precision = rsa.getPrecision();
    scale = rsa.getScale();
    setMincard(rsa.getMincard());

  }

  public LogicalColumn(String displyedName, LogicalColumn lc, String sourceObjectName, String internalName) throws MyException {
    super(displyedName, internalName, sourceObjectName);
    this.isNotNull = lc.isNotNull;
    sqlType = lc.sqlType;
    length = lc.length;
    precision = lc.precision;
    scale = lc.scale;
    setMincard(lc.getMincard());
  }

  public LogicalColumn(Node theNode) throws MyException {
    // The element names read here match the attribute names that toXMLString writes.
    super(BLUtils.readXMLElement(theNode, "displayedName"), BLUtils.readXMLElement(theNode, "internalName"), BLUtils.readXMLElement(theNode, "sourceObjInternalName"));
    isNotNull = Boolean.parseBoolean(BLUtils.readXMLElement(theNode, "isNotNull"));
    sqlType = BLUtils.readXMLElement(theNode, "sqlType");
    // XML stores no mincard, so it is rebuilt from the flag to keep the two consistent.
    if (this.isNotNull) {
      setMincard("1");
    } else {
      setMincard("0");
    }

  }

  @Override
  public String toXMLString(String startTab, String baseTab) {
    // result is a shared builder and is cleared first; the returned String is a separate copy, so
    // later calls do not change earlier results.
    result.setLength(0);
    result.append(startTab);
    result.append("<LogicalColumn internalName=\"").append(internalName).append("\"");

    result.append(" displayedName=\"").append(displayedName).append("\"");

    result.append(" sqlType=\"").append(sqlType).append("\"");
    result.append(" sourceObjInternalName=\"").append(sourceObjInternalName).append("\"");
    result.append(" isNotNull=\"").append(isNotNull).append("\"");
    // Example output: <LogicalColumn internalName="c1" displayedName="Name" sqlType="varchar(20)"
    // sourceObjInternalName="e1" isNotNull="true"/>.
    result.append("/>");
    return result.toString();
  }

  public String toSQLString() {
    result.setLength(0);

    // Produces a clause such as "Name varchar(20) not null" for a column that is not null, or
    // "Name varchar(20)" otherwise.
    result.append(displayedName);
    result.append(" ").append(sqlType);
    if (isNotNull) {
      result.append(" not null");
    }
    return result.toString();
  }

  public Boolean getIsNotNull() {
    return isNotNull;
  }

  public Integer getLength() {
    return length;
  }

  public Integer getPrecision() {
    return precision;
  }

  public Integer getScale() {
    return scale;
  }
}
