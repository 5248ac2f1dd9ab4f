/*
 * Reads every row of the SFTP server table through a Statement supplied by the caller. Each row
 * becomes a SftpServerDetails holding host, port, credentials, directories and proxy settings, all
 * as strings, and the list keeps the row order of the result set.
 */
package raldanex;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class QueryExecution {
  
    public List<SftpServerDetails> getSFTPDetails(Statement stmt) {
        ResultSet rs = null;
        String query = "";
        SftpServerDetails sftpDetails = null;
        List<SftpServerDetails> dtlList =new ArrayList<>();
       
        try {
          query = "select SFTPXHOST,SFTPXPORT,SFTPXUSER,SFTPXPWD,WRKNGDIR,PROXYXFLG,PROXYXHOST,PROXYXPORT,DESTXDIR from PXSFTPXDTLS";
            // Columns are read by position, so the select list order must match the setter calls
            // below; for example, column 2 feeds setPort.
            rs = stmt.executeQuery(query);
            
            while(rs.next()){
            sftpDetails = new  SftpServerDetails();
            sftpDetails.setHost(rs.getString(1));
            sftpDetails.setPort(rs.getString(2));
            sftpDetails.setUsername(rs.getString(3));
            sftpDetails.setPassword(rs.getString(4));
            sftpDetails.setWorkingDir(rs.getString(5));
            sftpDetails.setProxyFlag(rs.getString(6));
            sftpDetails.setProxyhost(rs.getString(7));
            sftpDetails.setProxyport(rs.getString(8));
            sftpDetails.setDestinationDir(rs.getString(9));
            dtlList.add(sftpDetails);
            }
            if (rs != null) //check null value and close  result set 
            {
                rs.close(); //close resultset
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }  
        // Any exception is printed, and the rows gathered so far are still returned. An empty
        // table or an immediate failure gives an empty list, never null.
        return dtlList;
    }//end method
    
   

     }
