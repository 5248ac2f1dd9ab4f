package DBConnection;

import Properties.ApplicationProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the database connection from the DRIVER, DB_URL, DB_USERNAME and DB_PASSWORD keys of the
 * properties file.
 */
public class DBConnection_2
{

    public Connection getConnection(ApplicationProperties props) throws ClassNotFoundException, SQLException
    {
        Class.forName(props.getClickProperty("DRIVER"));

        return DriverManager.getConnection(props.getClickProperty("DB_URL"), props.getClickProperty("DB_USERNAME"),
                props.getClickProperty("DB_PASSWORD"));
    }
}
