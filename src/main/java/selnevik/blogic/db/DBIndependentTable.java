/*
 * Fills a table without foreign keys with random rows through one prepared INSERT that lists every
 * column except SERIAL ones, whose values the DBMS generates. The constructor wraps each column in
 * a DBTableColumn that is reused for every row. insertARow refreshes those values and binds them
 * in the same order.
 */
package selnevik.blogic.db;

import selnevik.blogic.logical.LogicalColumn;
import selnevik.blogic.logical.LogicalTable;
import selnevik.gui.MyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;

public class DBIndependentTable {
    
    private PreparedStatement insertPST;
    private LogicalTable theLogicalTable;
    private ArrayList<DBTableColumn> theCols;
    
    public DBIndependentTable(LogicalTable theLogicalTable,Connection conn) throws MyException {
        this.theLogicalTable=theLogicalTable;
        theCols=new ArrayList<DBTableColumn>();
        DBTableColumn tc;
        for(LogicalColumn c:theLogicalTable.getTheColumns().values()){
            tc=new DBTableColumn(c);
            theCols.add(tc);
        }
        // le colonne SERIAL sono generate dal DBMS
        StringBuilder pstQuery=new StringBuilder();
        pstQuery.append("INSERT INTO ");
        pstQuery.append(theLogicalTable.getDisplayedName()).append("(");
        int nOfCols=0;
        for(LogicalColumn c:theLogicalTable.getTheColumns().values()){
            if(c.getSqlType().equalsIgnoreCase("SERIAL")){continue;}
            pstQuery.append(c.getDisplayedName());
            pstQuery.append(",");
            nOfCols++;
        }
        // Example: columns id SERIAL, nome and eta give INSERT INTO T(nome,eta) VALUES(?,?). The
        // trailing comma is cut only when at least one column was listed.
        if(nOfCols>0){pstQuery.setLength(pstQuery.length()-1);}
        pstQuery.append(") VALUES(");
        for(int i=0;i<nOfCols;i++){
            pstQuery.append("?,");
        }
        if(nOfCols>0){pstQuery.setLength(pstQuery.length()-1);}
        pstQuery.append(")");
        try {
            insertPST=conn.prepareStatement(pstQuery.toString());
        } catch (SQLException ex) {
            throw new MyException(ex.getMessage());
        }
        
    }
    
    public void populate(Random R, int nOfRows) throws ParseException,SQLException{
        // Unlike DBDependentTable.populate, the first failing insert ends the loop and its
        // exception reaches the caller.
        for(int i=0;i<nOfRows;i++){insertARow(R);}
    }
    
    public void insertARow(Random R) throws ParseException,SQLException{
        // Parameter indexes start at 1 and advance only for non-SERIAL columns, which matches the
        // placeholder order.
        int i=1;
        for(DBTableColumn tc:theCols){
            if(tc.theLogicalColumn.getSqlType().equalsIgnoreCase("SERIAL")){continue;}
            tc.setRandomValue(R);
            tc.setPST(insertPST, i);
            i++;
        }
        insertPST.executeUpdate();
    }
    
}
