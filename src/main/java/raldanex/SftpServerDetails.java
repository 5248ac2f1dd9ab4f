/*
 * Holds nine String properties with no logic. The tests show QueryExecution.getSFTPDetails filling
 * one instance per PXSFTPXDTLS row, with each column going to the property of the same position.
 */
package raldanex;

/**
 * One row of PXSFTPXDTLS: an SFTP server, its working directory and its optional HTTP proxy.
 */
public class SftpServerDetails {

    private String host;
    /**
     * Kept as text, exactly as stored. A row with no port leaves this null, and the transfer test
     * expects the later parse of that row to fail and be logged.
     */
    private String port;
    private String username;
    private String password;
    private String workingDir;
    /**
     * The tests write "Y" for a row that goes through the HTTP proxy in proxyhost and proxyport,
     * and "N" for a direct connection, which leaves both proxy fields null.
     */
    private String proxyFlag;
    private String proxyhost;
    private String proxyport;
    private String destinationDir;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getProxyFlag() {
        return proxyFlag;
    }

    public void setProxyFlag(String proxyFlag) {
        this.proxyFlag = proxyFlag;
    }

    public String getProxyhost() {
        return proxyhost;
    }

    public void setProxyhost(String proxyhost) {
        this.proxyhost = proxyhost;
    }

    public String getProxyport() {
        return proxyport;
    }

    public void setProxyport(String proxyport) {
        this.proxyport = proxyport;
    }

    public String getDestinationDir() {
        return destinationDir;
    }

    public void setDestinationDir(String destinationDir) {
        this.destinationDir = destinationDir;
    }
}
