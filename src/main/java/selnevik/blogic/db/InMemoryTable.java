/*
 * Loads the primary-key columns of a logical table into memory with one SELECT and then hands out
 * values from a single chosen row. The constructor builds the query from the columns of the key
 * named by getPKey and records each column's position in colNames, so getAnObject can map a column
 * name to an index within a row. Until setRandomROW runs, randomROW is 0 and getAnObject reads the
 * first row.
 */
package selnevik.blogic.db;

import selnevik.blogic.logical.LogicalColumn;
import selnevik.blogic.logical.LogicalTable;
import selnevik.gui.MyException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class InMemoryTable {
  private ArrayList<ArrayList<Object>> theRows;
  private int randomROW;
  private Map<String, Integer> colNames;

  public InMemoryTable(LogicalTable theLogicalTable, Connection conn) throws MyException, SQLException {
    StringBuilder theQuery = new StringBuilder();
    colNames = new LinkedHashMap<>();
    theQuery.append("SELECT ");
    int ii = 0;
    // Key columns are added in the order the key lists them, and ii gives each one its position in
    // the SELECT list and so in each stored row.
    for (String s : theLogicalTable.getTheKeys().get(theLogicalTable.getPKey())) {
      theQuery.append(theLogicalTable.getTheColumns().get(s).getDisplayedName()).append(", ");
      colNames.put(theLogicalTable.getTheColumns().get(s).getDisplayedName(), ii);
      ii++;
    }
    // Removes the trailing ", " left by the loop; for example "SELECT a, b, " becomes "SELECT a,
    // b".
    theQuery.setLength(theQuery.length() - 2);

    theQuery.append(" FROM ").append(theLogicalTable.getDisplayedName());
    theRows = new ArrayList<>();
    try (Statement st = conn.createStatement(); ResultSet rst = st.executeQuery(theQuery.toString())) {
      while (rst.next()) {
        ArrayList<Object> temp = new ArrayList<>();
        for (int i = 0; i < rst.getMetaData().getColumnCount(); i++) {
          temp.add(rst.getObject(i + 1));
        }
        theRows.add(temp);
      }
    }
  }

  public void setRandomROW(Random R) {
    // Random.nextInt requires a positive bound, so this throws IllegalArgumentException when the
    // query returned no rows.
    randomROW = R.nextInt(theRows.size());
  }

  public Object getAnObject(String colName) {
    // An unknown column name gives a null index, and unboxing it throws NullPointerException.
    return theRows.get(randomROW).get(colNames.get(colName));
  }

  public ArrayList<ArrayList<Object>> getTheRows() {
    return theRows;
  }
}
