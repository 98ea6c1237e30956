package selnevik.blogic.db;

import selnevik.blogic.logical.LogicalSchema;
import selnevik.blogic.logical.LogicalTable;
import selnevik.gui.MyException;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public class DBDerby extends DB{
    
    public DBDerby(String dbName, String user, String pwd) throws MyException{
        this.dbName=dbName;
        this.user=user;
        this.pwd=pwd;
        try{
            // create=true makes embedded Derby create the database when it does not exist yet.
            connectionString="jdbc:derby:"+dbName+";create=true";
            conn=DriverManager.getConnection(connectionString);
            toBePopulated=new TreeSet<String>();
        }
        catch(SQLException e){
            System.out.println(e.getMessage());
        	throw new MyException(e.getMessage());
        }
    }

    @Override
	public void createTables(LogicalSchema theLSchema) throws MyException {
    	try (Statement stmt = getConn().createStatement(); Statement query = getConn().createStatement()) {
            // The foreign keys of all the schema's tables go first, so that no table is still
            // referred to when it is dropped. Derby's generated names contain '-', hence the quotes.
            for (LogicalTable theLT : theLSchema.getTheLogicalTables()) {
                ResultSet rst=query.executeQuery("SELECT C.CONSTRAINTNAME, T.TABLENAME FROM " +
                        "SYS.SYSCONSTRAINTS C, SYS.SYSTABLES T WHERE C.TYPE='F' AND C.TABLEID = T.TABLEID AND " +
                        "T.TABLENAME ='"+theLT.getDisplayedName().toUpperCase()+"'");
                while(rst.next()){
                    System.out.println(rst.getString(1));
                    stmt.executeUpdate("ALTER TABLE "+theLT.getDisplayedName().toUpperCase()+" DROP CONSTRAINT \""+rst.getString(1)+"\"");
                }
            }
            // Then the tables that exist.
            for (LogicalTable theLT : theLSchema.getTheLogicalTables()) {
                try (ResultSet tables = getConn().getMetaData().getTables(null, getConn().getSchema(), theLT.getDisplayedName().toUpperCase(), null)) {
                    if (tables.next()) {
                        stmt.executeUpdate("DROP TABLE "+theLT.getDisplayedName());
                    }
                }
            }
            // Then the tables and constraints, one statement at a time as Derby takes them: those of
            // the PostgreSQL script but its DROPs, without the ';'.
            for (String statement : DBPostgreSQL.toSQLString(theLSchema).split(";")) {
                if (!statement.isBlank() && !statement.trim().startsWith("DROP ")) {
                    stmt.executeUpdate(statement);
                }
            }
        } catch (SQLException e) {
            throw new MyException(e.getMessage());
        }
	}

}
