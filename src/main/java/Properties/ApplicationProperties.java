/*
 * Loads key-value settings from one properties file at a fixed absolute path and serves them by
 * key as strings. getInstance creates the single instance on its first call and loads the file
 * then. Every later call returns that same instance without reading the file again. Entries are
 * copied into a concurrent map and the Properties object is dropped, so the map is the only store
 * that getClickProperty and clearProperties read or empty.
 */
package Properties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Class to Read the Properties file and store the information in a Map to
 * Access it in Other classes.. Whenever Changes happen in the Properties file
 * just Restart the Application it will reload the DB- parameters.
 */


public class ApplicationProperties
{
    public static final String filePathSeperator = System.getProperty("file.separator");

    private static ApplicationProperties applicationProperties = null;

    private Properties properties = null;
    private ConcurrentHashMap propertyMap = null;
    private FileInputStream fis = null;
    private String file = "";


    private ApplicationProperties()
    {
        properties = new Properties();
        propertyMap = new ConcurrentHashMap();
    }


    public static ApplicationProperties getInstance()
    {
        if (applicationProperties == null)
        {
            applicationProperties = new ApplicationProperties();

            // If loading fails, the error is only printed. The instance is still kept, with an
            // empty map, and later calls never try the load again.
            applicationProperties.loadProperties();
        }
        return applicationProperties;
    }


    public void loadProperties()
    {

        file  = "/home/appuser/Applications/InputExtractCopyUtil/properties/CLICK_PSS_UTL.properties";


        try
        {
            fis = new FileInputStream(file);

            properties.load(fis);

            propertyMap.putAll(properties);
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Properties file is not exist:" + file);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            System.out.println("Exception while reading Properties file:" + file);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            System.out.println("Exception at Properties file:" + file);
            e.printStackTrace();
        }
        finally
        {
            // After the copy the Properties object is emptied and released, so from here on reads
            // go only to propertyMap.
            properties.clear();
            properties = null;

            try
            {
                // When the file was not found, fis is still null. This call then throws, and the
                // empty catch below absorbs it.
                fis.close();
                fis = null;
            }
            catch (Exception e)
            {
            }
        }
    }


    public String getClickProperty(String key)
    {
        // Values sit in the raw map as Object, hence the toString. A key absent from the file
        // makes get return null, and toString then throws NullPointerException.
        return propertyMap.get(key).toString();
    }
    public void clearProperties()
    {
        try
        {
            if (propertyMap.size() > 0)
                propertyMap.clear();
        }
        catch (Exception e)
        {
            System.out.println("Exception while clearing the properties....." + e.getMessage());
            e.printStackTrace();
        }
    }

    
   public static void main(String [] arg)   {
       
       
             ApplicationProperties ap= getInstance();
             System.out.println("DRIVER: " +ap.getClickProperty("DRIVER"));
              
   }
}
