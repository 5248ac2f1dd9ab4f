/*
 * Prints a date converted from day, abbreviated month name and year into all-digit day/month/year.
 * It then prints true, because the sample file name ends in lowercase .txt.
 */
package raldanex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Test {
    
    public static void main(String args[]) throws ParseException{
        
        
        SimpleDateFormat billDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        
        SimpleDateFormat misDateFormat = new SimpleDateFormat("dd/MM/yyyy");
       
       
        String billDate="24-May-2022";
        
        // MMM parsing follows the default locale, so the English month abbreviation parses only
        // where that locale uses it.
        Date dt = billDateFormat.parse(billDate);
        String misDate = misDateFormat.format(dt);
        System.out.println(misDate);
        
        String s1="ESTAT_kta.txt";
         if(s1.endsWith(".txt"))
            System.out.println("true");
        
        
    }
}
