/*
 * Pairs a table name with a column name; toString prints them as " ->table(column)".
 */
package selnevik.blogic.db;

class ConnectedCols {

    String theTable, theColumn;

    public ConnectedCols(String theTable, String theColumn) {
        this.theTable = theTable;
        this.theColumn = theColumn;
    }

    @Override
    public String toString() {
        return " ->" + theTable + "(" + theColumn + ")";
    }
}
