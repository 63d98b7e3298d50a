/*
 * Writes an array of ContactDatum as CSV to a stream. The header row comes from
 * ContactImporter.knownHeaders mapped through fieldToHeader, and each datum then becomes one row
 * in that same key order. Two keys hold dates, which are re-parsed from a fixed stored pattern and
 * formatted with the caller's pattern after that pattern has been adjusted and checked. String
 * constants come from a static table built by decodeString.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.CsvWriter;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VcardExporter
{
 /**
  * Indexes 0 and 2 are the date keys, 1 and 3 adjust the pattern, 4 is the error message, and 5 is
  * both the rejected pattern and the stored-date pattern.
  */
 private static String[] strings={decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars(""))};
 
 public void write(ContactDatum[] datums,OutputStream os,boolean quote,String datePattern) throws Exception
    {
    // The extra suffix is appended only when the pattern ends with this text; any other pattern is
    // used as given.
    if(datePattern.endsWith(strings[1]))
    {
    	datePattern+=strings[3];
    }
    
    // The stored format itself is refused before anything is written to the stream.
    if(datePattern.equals(strings[5]))
    {
    	throw new FreedomException(strings[4]);
    }
    
    CsvWriter csv=new CsvWriter(os,quote);
        
    for (String key: ContactImporter.knownHeaders)
    {
    	csv.writeField(ContactImporter.fieldToHeader.get(key));
    }
    
    //end headers
    csv.endRecord();
            
    // Every row walks knownHeaders in the same order as the header row, so the columns line up.
    for (ContactDatum datum:datums)
    {
        //write this datum
        for (String key: ContactImporter.knownHeaders)
        {
        	String value = datum.getField(key);
        	
        	if(key.equals(strings[2])||
        			key.equals(strings[0]))
        	{
        		//convert stored dates to the requested pattern
        		if(value.length()>0)
        		{
        			// A stored value that does not match the fixed pattern throws ParseException
        			// out of write, and the rows already written stay in the stream.
        			SimpleDateFormat sdf=new SimpleDateFormat(strings[5]);
        			Date dDate=sdf.parse(value);
        			SimpleDateFormat psdf=new SimpleDateFormat(datePattern);
        			value=psdf.format(dDate);
        		}
        	}
        	
        	csv.writeField(value);
        }
        
        //end datum
        csv.endRecord();
     }
    }

 //decodes an obfuscated string constant
 private static char[]toXorChars(String in)
   {
   char[]result=in.toCharArray();
   if(result.length<2)
      {
      result[0]^=120;
      }  
   return result;
   }

 private static String decodeString(char[]in)
   {
   // Each char is XORed in place with one of five key values chosen by dex%5, so positions 0, 5,
   // 10 share a key; interning makes equal constants share one String.
   for(int dex=0,count=in.length;dex<count;++dex)
      {
      in[dex]^=
         ((dex%5)==0)?106:
         ((dex%5)==1)?118:
         ((dex%5)==2)?70:
         ((dex%5)==3)?65:
         120;
      }
   return new String(in).intern();
   }
}
