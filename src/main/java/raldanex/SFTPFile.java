/*
 * Pulls files from one or more SFTP servers into local directories. main loads settings through
 * ApplicationProperties, opens a database connection and fetches the server list through
 * QueryExecution. For each server it opens a password session, through an HTTP proxy when flagged,
 * changes to the configured remote directory and lists it. An entry is downloaded when its
 * extension is accepted and its name matches one of six configured file names, ignoring case; it
 * goes to the destination directory mapped to that name, and every other entry is only logged.
 * Each server runs in its own try block, so a failure on one moves on to the next, and the
 * database connection is closed at the end.
 */
package raldanex;

import DBConnection.DBConnection_2;

import Properties.ApplicationProperties;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SFTPFile {

    /**
     * This logger is shared by every server in the loop, and both the daily file handler and the
     * SSH library's own messages attach to it.
     */
    private static Logger logger = Logger.getLogger("Jsch");

    private static String filePathSeparator()
    {
        return ApplicationProperties.filePathSeperator;
    }
    /**
     * Main entry point for the transfer engine
     */
    public static void main(String[] args) throws SQLException
    {
        
              System.out.println("Inside get Input Extract method");
          
        
              DBConnection_2 dbconnection = null;
              ApplicationProperties props = null;
              Connection con = null;
              Statement stmt = null;
              String sftpFileXfrLogPath = "";
              String estat_kta_dest ="";
              String mstr_bcc_dest="";
              String mstr_brk_dest="";
              String billing_dest="";
              String billingFileName="";
              String estatKTAFileName="";
              String parameterKTAFileName="";
              String masterbccFileName="";
              String masterbrkFileName="";
              String masterbskFileName="";
              try
              {
                  props = ApplicationProperties.getInstance();
                  dbconnection = new DBConnection_2();
                  con = dbconnection.getConnection(props);
                  stmt = con.createStatement();
              }
              catch (Exception e)
              {
                  e.printStackTrace();
                  System.out.println(
                          "Exception while getting parameters. Please check all the parameters are exist or not in the properties file......");
                  
                  // Stops the run if the properties or the database connection cannot be obtained.
                  // The exit status is 1, so a scheduler or caller sees the failed run.
                  System.exit(1);
              }
              /*
                Init the logger category
               */
              try {
                  
                  sftpFileXfrLogPath = props.getClickProperty("SFTP_FILE_TRANSFER_LOGS");
                  estat_kta_dest=props.getClickProperty("ESTAT_KTA_DEST_DIR");
                  mstr_bcc_dest=props.getClickProperty("MASTER_BCC_DEST_DIR");
                  mstr_brk_dest=props.getClickProperty("MASTER_BRKBSK_DEST_DIR");
                  billing_dest=props.getClickProperty("BILLING_DEST_DIR");
                  billingFileName=props.getClickProperty("BILLING_FILENAME");
                  estatKTAFileName=props.getClickProperty("ESTAT_KTA_FILENAME");
                  parameterKTAFileName=props.getClickProperty("PARAMETER_KTA_FILENAME");
                  masterbccFileName=props.getClickProperty("MASTER_BCC_FILENAME");
                  masterbrkFileName=props.getClickProperty("MASTER_BRK_FILENAME");
                  masterbskFileName=props.getClickProperty("MASTER_BSK_FILENAME");
              
                  // The log file name carries the run date as yyyyMMdd under the configured log
                  // directory, so the name changes once per day.
                  FileHandler fh = new FileHandler(sftpFileXfrLogPath+"/sftp_logs_"+new SimpleDateFormat("yyyyMMdd").format(new Date())+".log");
                  SimpleFormatter formatter = new SimpleFormatter();
                  fh.setFormatter(formatter);
                  logger.addHandler(fh);
              } catch (IOException | SecurityException ex) {
                  // If the file handler cannot be created, the failure is logged and the run goes
                  // on, with messages reaching only the logger's parent handlers.
                  Logger.getLogger(SFTPFile.class.getName()).log(Level.SEVERE, null, ex);
              }
              logger.setLevel(Level.ALL);
              // Routes the SSH library's internal messages through a JSchLogger built on this same
              // logger, which the line above opens to every level.
              JSch.setLogger(new JSchLogger(logger));
              QueryExecution que = new QueryExecution();
              // stmt cannot be null here, because a failure in the first try block ends the
              // process. If the query fails, the list is empty and the loop does nothing.
              List<SftpServerDetails> dtlList = que.getSFTPDetails(stmt);
              for(SftpServerDetails sftpDetails:dtlList){
              
         if(sftpDetails!=null){
         String SFTPHOST = sftpDetails.getHost();
         // The port column is read as text. A null or non-numeric value is logged and this server
         // is skipped; the next row still runs.
         int SFTPPORT;
         try {
              SFTPPORT = Integer.parseInt(sftpDetails.getPort());
         } catch (NumberFormatException ex) {
              logger.log(Level.SEVERE,"Exception found while tranfer the file {0}",ex.getMessage());
              ex.printStackTrace();
              continue;
         }
         String SFTPUSER = sftpDetails.getUsername();
         String SFTPPASS = sftpDetails.getPassword();
         String SFTPWORKINGDIR = sftpDetails.getWorkingDir();
         String proxyIp=sftpDetails.getProxyhost();
         String proxyport=sftpDetails.getProxyport();
         String proxyFlag=sftpDetails.getProxyFlag();
         
         System.out.println("SFTPHOST: " + SFTPHOST);
         System.out.println("SFTPPORT: " + SFTPPORT);
         System.out.println("SFTPUSER: " + SFTPUSER);
         System.out.println("SFTPPASS: ****");
         System.out.println("SOURCE DIR: " + SFTPWORKINGDIR);
         Session session     = null;
         Channel channel     = null;
         ChannelSftp channelSftp = null;

         logger.log(Level.INFO,"preparing the host information for SFTP : {0} == {1}",new Object[]{SFTPHOST, SFTPPORT});
         try {
              JSch jsch = new JSch();
              // StrictHostKeyChecking is set to yes further down, so the server's host key must
              // already be in this known_hosts file under the user's home directory, or the
              // connection is refused.
              jsch.setKnownHosts(System.getProperty("user.home") + filePathSeparator() + ".ssh" + filePathSeparator() + "known_hosts");

              session = jsch.getSession(SFTPUSER.trim(), SFTPHOST.trim(),SFTPPORT);
              // Only the value Y, in either case, turns on the proxy. A null flag throws here,
              // lands in the general catch below, and that server is skipped.
              if(proxyFlag.equalsIgnoreCase("Y")){
              System.out.println("Proxy:" +proxyIp +" Port:" +proxyport);
              // A proxy port that is not a number throws NumberFormatException, which the general
              // catch below also handles.
              Proxy proxy=new ProxyHTTP(proxyIp, Integer.parseInt(proxyport));
              session.setProxy(proxy);
              }
              session.setPassword(SFTPPASS);
              System.out.println(session+" session present---");

              Properties config = new Properties();
              config.put("StrictHostKeyChecking", "yes");
              session.setConfig(config);
              logger.log(Level.INFO,"trying to  connect SFTP -- {0} port-- {1}",new Object[]{SFTPHOST, SFTPPORT});
              try{
              // A failed connect is only printed here, so execution goes on to openChannel. On a
              // session that is not connected, openChannel throws JSchException, and the outer
              // catch ends work on this server.
              session.connect(90000);  // making a connection with timeout value.
              logger.info("Host connected."); 
              }catch(Exception ex){ex.printStackTrace();}
                      channel = session.openChannel("sftp");
                      channel.connect();
                      logger.info("sftp channel opened and connected");

                      channelSftp = (ChannelSftp) channel;

                  // The result is only logged; the steps below run either way.
                  if (channelSftp.isConnected()) {

                      logger.info("SFTP Connected");
                  } else {
                  
                      logger.info("SFTP Not Connected");
                  }

                  logger.log(Level.INFO,"present working dir:{0}",channelSftp.pwd());
                  // cd must come before the downloads, because get is called with the bare listing
                  // name and resolves it against this remote directory.
                  channelSftp.cd(SFTPWORKINGDIR);
                  logger.log(Level.INFO,"present working dir after cd:{0}",channelSftp.pwd());

                  // The listing can include the . and .. entries; they fail the extension test
                  // below and are only logged.
                  Vector<ChannelSftp.LsEntry> vc = channelSftp.ls(SFTPWORKINGDIR);
                  String filename = "";

              for (ChannelSftp.LsEntry entry : vc) 
              {
                  filename = entry.getFilename();

                  logger.log(Level.INFO,"get the file from sftp=={0}",filename);
                  if (filename != null) {

                      // The extension test is case-sensitive apart from the two spellings of .txt.
                      // For example, report.TXT passes, but report.Txt and report.XLSX are
                      // rejected.
                      if (filename.endsWith(".txt")
                              || filename.endsWith(".TXT") || filename.endsWith(".xlsx"))
                      {
                          // Names are compared ignoring case, so a listing entry Data.TXT matches
                          // a configured data.txt. The branches are tried in order and the first
                          // match wins, so if two configured names are equal, the file goes only
                          // to the first branch's directory.
                          if (filename.toLowerCase().equalsIgnoreCase(billingFileName))
                              {
                              
                                   // get copies the remote file to the destination directory plus
                                   // a slash plus the same name. It uses the library's default
                                   // overwrite mode, so an existing local file with that name is
                                   // replaced.
                                   channelSftp.get(filename,billing_dest+"/" +filename);
                                   logger.log(Level.INFO,"File Copied=={0}",filename);
                              }else if (filename.toLowerCase().equalsIgnoreCase(estatKTAFileName)) //validation of estat kta filename
                              {
                                  channelSftp.get(filename,estat_kta_dest+"/" +filename);
                                  logger.log(Level.INFO,"File Copied=={0}",filename);
                              }
                              else if (filename.toLowerCase().equalsIgnoreCase(parameterKTAFileName)) //validation of parameter filenme
                              {
                                  // The parameter file goes to the same destination directory as
                                  // the estat KTA file.
                                  channelSftp.get(filename, estat_kta_dest+"/" +filename);
                                  logger.log(Level.INFO,"File Copied=={0}",filename);
                              }
                              else if (filename.toLowerCase().equalsIgnoreCase(masterbccFileName)) //Validation of master_bcc filename
                              {
                                  channelSftp.get(filename,mstr_bcc_dest+"/" +filename);
                                  logger.log(Level.INFO,"File Copied=={0}",filename);
                              }
                              else if (filename.toLowerCase().equalsIgnoreCase(masterbrkFileName)) //validation of master_brk_file name
                              {
                                   channelSftp.get(filename, mstr_brk_dest+"/" +filename);
                                   logger.log(Level.INFO,"File Copied=={0}",filename);
                              }else if (filename.toLowerCase().equalsIgnoreCase(masterbskFileName)) //validation of master_bsk_filename
                              {
                                        // The BSK file goes to the same directory as the BRK file,
                                        // the one read from MASTER_BRKBSK_DEST_DIR.
                                        channelSftp.get(filename,mstr_brk_dest+"/" +filename);
                                        logger.log(Level.INFO,"File Copied=={0}",filename);
                              }
                              else{
                              
                              logger.log(Level.INFO,"Filename validation failed Can not get this file=={0}",filename);
                              }
                      }
                      else
                      {
                          logger.log(Level.INFO,"Filename validation failed Can not get this file =={0}",filename);
                      }
                  
                  }
          
              }
                              // Reached only when the whole listing was processed without an
                              // exception.
                              logger.info("====End====");
                   } catch (JSchException je) {
                              
                              // Session and channel failures land here, while SFTP operation
                              // errors such as a failed cd, ls or get land in the next catch.
                              // Either way the remaining files for this server are skipped, and
                              // files already copied stay in place.
                              logger.log(Level.SEVERE,"JSchException found while tranfer the file {0}",je.getMessage());
                              je.printStackTrace();
                   } catch (Exception ex) {
                              logger.log(Level.SEVERE,"Exception found while tranfer the file {0}",ex.getMessage());
                              ex.printStackTrace();

                          }finally{

                              
                              // Teardown closes the channel before the session. Each step is
                              // guarded because a failure can occur before that object is
                              // assigned.
                              if(channelSftp != null){
                                  channelSftp.exit();                         
                              }
                              if(channel!=null){
                                  channel.disconnect();
                              }
                              if(session!=null){
                                  session.disconnect();
                              }

                          }
         }  
              }
        
              // The connection is closed once, after every server has been tried, and main then
              // returns even if some servers failed.
              if(con!=null)
                    con.close();

    }
    

}
