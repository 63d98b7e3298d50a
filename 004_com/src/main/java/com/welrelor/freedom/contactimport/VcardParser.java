/*
 * Converts between versit contact components (VersitContactBuilder with ContentLine properties)
 * and ContactDatum. The fieldMappings table pairs a property mask with the datum fields that its
 * positional values fill. readCard scores each incoming property against every mask with
 * matchScore, keeps the best match, and copies values only into fields no earlier property has
 * claimed. It then reformats one date field, copies up to two repeats of one property, and reads a
 * nested component. exportCard walks the same table through addFieldGroup, then adds a display
 * name, notes, a nested component and an optional photo read from the viewer's file system.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.query.ContactRecord;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;
import com.welrelor.versit.ContentLine;
import com.welrelor.versit.NameValuePair;
import com.welrelor.versit.VersitContactBuilder;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VcardParser implements LicenseConstants, ContactFields
{
public static final String versionValue=decodeString(toXorChars(""));
   
/**
 * photoType and versitType also appear as property names inside fieldMappings.
 */
public static final String photoType=decodeString(toXorChars(""));
   
public static final String versitType=decodeString(toXorChars(""));

/**
 * Shared by every method: entries 19, 20 and 24 serve as mask parameters in fieldMappings, 21 is
 * the date field fixed after import, and 18 names the property whose values pass through
 * TextUtils.replace on export.
 */
private static String[]strings={decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars("")),
   decodeString(toXorChars(""))};
 
/**
 * Each entry is {mask, fields}. mask[0] is the property name, and the rest are parameter names for
 * matchScore and leading values for addFieldGroup. fields[i] receives the property's value at
 * position i. Entry order matters, because a tie in readCard keeps the earlier entry.
 */
private static final String[][][] fieldMappings=new String[][][]
   {
	 {{""},
	 {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars(""))}},
	 
	 {{decodeString(toXorChars(""))},
		 {decodeString(toXorChars(""))}},
	   
	 {{strings[20],decodeString(toXorChars("")),strings[19]},
		 {decodeString(toXorChars(""))}},
		   
	 {{strings[20],strings[24],strings[19]},
		 {decodeString(toXorChars(""))}},
		   
	 {{strings[20],decodeString(toXorChars("")),strings[24]},
		 {decodeString(toXorChars(""))}},
			   
	 {{strings[20],decodeString(toXorChars("")),decodeString(toXorChars(""))},
		 {decodeString(toXorChars(""))}},
		 
	 {{strings[20],decodeString(toXorChars("")),strings[19]},
	  {decodeString(toXorChars(""))}},
	  
	 {{strings[20],decodeString(toXorChars(""))},
	  {decodeString(toXorChars(""))}},
		 
	 {{decodeString(toXorChars("")),decodeString(toXorChars(""))},
	  {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars(""))}},
		   
	  {{decodeString(toXorChars("")),strings[24]},
	   {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),
		decodeString(toXorChars(""))}},
	  {{decodeString(toXorChars(""))},
	   {strings[16],decodeString(toXorChars(""))}},
			 
	  {{decodeString(toXorChars(""))},
	   {decodeString(toXorChars(""))}},
			   
	  {{decodeString(toXorChars(""))},
	   {decodeString(toXorChars(""))}},
		 
	  {{versitType},
	   {decodeString(toXorChars(""))}},
		 
	  {{decodeString(toXorChars(""))},
		 {decodeString(toXorChars(""))}},
			   
	  {{decodeString(toXorChars(""))},
				 {decodeString(toXorChars(""))}},
		   
	  {{decodeString(toXorChars(""))},
				 {decodeString(toXorChars(""))}},
				   
	  {{decodeString(toXorChars(""))},
		{decodeString(toXorChars(""))}},
			 
	  {{decodeString(toXorChars(""))},
		{decodeString(toXorChars(""))}},
				 
	  {{decodeString(toXorChars(""))},
		 {decodeString(toXorChars(""))}},
					   
	  {{decodeString(toXorChars(""))},
		{decodeString(toXorChars(""))}},
				 
	  {{decodeString(toXorChars(""))},
		 {decodeString(toXorChars(""))}},
					   
	  {{decodeString(toXorChars(""))},
		{decodeString(toXorChars(""))}},
			 
	  {{decodeString(toXorChars(""))},
		  {decodeString(toXorChars(""))}},
		  
	  {{strings[18]},
		 {strings[21]}},
					   
	  {{photoType},
		 {decodeString(toXorChars(""))}}
	 };


/**
 * The host starts two chars after the first strings[17] and ends at the next ':' after it, or at
 * the next '/' when there is no ':'; a URL with neither terminator makes substring throw.
 */
public static String hostOf(String url)
   {
   int start=url.indexOf(strings[17]);
   int end=url.indexOf(':',start+2); 
   if(end==-1)
      end=url.indexOf('/',start+2);
   return url.substring(start+2,end);
   }

/**
 * Starts from an empty datum, so fields the card lacks keep ContactDatum's defaults; a parse
 * failure arrives as FreedomException from readCard.
 */
public static ContactDatum parseDatum(VersitContactBuilder pd) throws Exception
   {
   ContactDatum result=new ContactDatum();
   readCard(pd,result);
   return result;
   }

   //returns -1 for no match
   //or 100 for perfect match
   private static int matchScore(ContentLine l,final String[] mask)
   {
	 int count=0;
	 int score=0;
	 // The property name is compared case-insensitively with mask[0]. Each parameter then counts
	 // once, and scores a point only if it appears in mask[1..]; for example, three parameters
	 // with two in the mask score 2.
	 if(l.getName().equalsIgnoreCase(mask[0]))
	 {
		 //property matches: 100 points if every parameter is in the mask,
		 //otherwise the number of parameters found in the mask
		 
		Iterator it=l.getParameters();
		while(it.hasNext())
		{
			NameValuePair nvp=(NameValuePair)it.next();
			String name=nvp.getName();
			// A parameter without a name is matched by its value instead.
			if(name==null)
			{
				name=nvp.getValue();
			}
			
			boolean valid=false;
			for(int dex=1;
			       dex<mask.length && !valid;
			       ++dex)
			{
			   if(name.equalsIgnoreCase(mask[dex]))
			   {
				   valid=true;
			   }
			}
			
			if(valid) ++score;
		 ++count;
		}
		 
	  // A full match becomes 100, and this includes a property with no parameters (0 of 0), so it
	  // beats any partial score.
	  if(count==score)
	  {
		  score=100;
	  }
	 }
	 else
	 {
		 score=-1;
	 }
	 return score;
 }
  
    public static void readCard(VersitContactBuilder pd,ContactDatum
       datum) throws Exception
      {
      try
    	  {
    	   //set of used fields
    	   Set usedFields=new HashSet();
    	          
    	   // Any exception from here to the end is logged with the card text and rethrown as
    	   // FreedomException, which drops the original exception type for callers.
    	   Iterator it=pd.propertyIterator();
    	   while(it.hasNext())
    	   {
    	     ContentLine p=(ContentLine) it.next();
      	  
    	     // Properties whose first value is null are skipped and claim no fields.
    	     Object value=p.getValueAt(0);
    	  
    	     if(value!=null)
    	     {
    	    	//go through fieldMap and find a match 
    	    	int matched=-1;
    	    	int score=-1;
    	    		
    	    	// The loop stops at the first 100. Otherwise only a strictly higher score replaces
    	    	// the match, so scores of 1 for entry A, 2 for B and 2 for C select B.
    	    	for(int dex=0;
    	    	       dex<fieldMappings.length && score!=100;
    	    	       ++dex)
    	    	{
        	    	int nscore=matchScore(p,fieldMappings[dex][0]);
        	    	if(nscore==100)
        	    	{
        	    		matched=dex;
        	    		score=100;
        	    	}
        	    	else if(nscore!=-1)
        	    	{
        	    		if(nscore>score)
        	    		{
        	    		matched=dex;
        	    		score=nscore;
        	    		}
        	    	}
        	    	
        	    	System.out.println();
    	    	}
    	    	
    	    	if(matched!=-1)
    	    	{
    	    	String[] fields=fieldMappings[matched][1];
    	    	for(int dex=0;dex<fields.length;dex++)
    	    	{
    	    	 // Each mapped field takes the value at the same position. Non-String values are
    	    	 // skipped, which leaves that field free for a later property.
    	    	 value=p.getValueAt(dex);
    	    	 if(value!=null&&value instanceof String)
    	    	 {
    	    	//ensure field is not used
    	    	if(!usedFields.contains(fields[dex]))
    	    	{
    	    	   usedFields.add(fields[dex]);
    	    	   // Because of usedFields, the first property to fill a field wins, and later
    	    	   // matches never overwrite it.
    	    	   datum.setForcedField(fields[dex],(String)value);
    	    	}
    	    	 }
    	    	}
    	    	}
    	     } 
       	    }
    	    		       
    	   //fix date
    	   String dobValue=datum.getField(strings[21]);
    	   if(dobValue!=null)
    	   {
    	   // An eight-char value without dashes is split 4-2-2, for example "19800315" becomes
    	   // "1980-03-15"; any other length, or a value already containing '-', is left as is.
    	   if(dobValue.length()==8&&dobValue.indexOf('-')==-1)
    	   {
    		StringBuffer sb=new StringBuffer();
    		sb.append(dobValue.substring(0,4));
    		sb.append('-');
    		sb.append(dobValue.substring(4,6));
    		sb.append('-');
    		sb.append(dobValue.substring(6,8));
    		datum.setField(strings[21],sb.toString());
    	   }
    	   }
      	        			
   			//copy the first two values of this property
   			Collection elements = pd.getProperties(strings[23]);
   			
   			// Only the first two occurrences are copied: the first into strings[15] and the second
   			// into strings[7]; any further ones are ignored, and a non-String value fails the
   			// cast.
   			int i=0;
   			Iterator elementIt=elements.iterator();
   			while(elementIt.hasNext()&&i<2)
   	   	 {	
   	   	 ContentLine n = (ContentLine)elementIt.next();
   	   	 
   	   	if(i==0)
	    {
	     datum.setForcedField(strings[15],(String)n.getValue());
	    }
   	   	else
   	   	{
   	   	   datum.setForcedField(strings[7],(String)n.getValue());
   	   	}
   	   	
   	   	i++;
         }
   
    // From the nested component, strings[2] takes its strings[11] value, and strings[10] comes
    // from a strings[20] property carrying values strings[19] and strings[24], if one is present.
    ContentLine n=pd.getProperty(strings[8]);
    
    if(n != null)
    {
    	 VersitContactBuilder ldif=(VersitContactBuilder)n.toComponent();
    	  
       datum.setField(strings[2],ldif.getValue(strings[11]));
       
       ContentLine pid=ldif.getPropertyWithValues(strings[20],
          strings[19],strings[24]);
          if(pid!=null)
          {
             datum.setForcedField(strings[10],pid.getStringValue());
          }
          }
   }catch(Exception e){
	   // The log entry keeps the original exception and the card text before the generic
	   // FreedomException replaces it.
	   AbstractLogger.getInstance().logMessageException(0,
				strings[22]+pd.toString(),e);
      throw new FreedomException(strings[25]);
   }
   }

   /**
    * The viewer is passed as both of the record's user arguments.
    */
   public static ContactRecord importCard(VersitContactBuilder pd,UserAccount viewer,ServerContext sc) throws Exception
   {
      ContactDatum datum = parseDatum(pd);
      return new ContactRecord(datum,viewer,viewer,sc);
   }
   
 public static VersitContactBuilder exportCard(ContactDatum datum,UserAccount viewer,ServerContext sc) throws Exception 
{
	VersitContactBuilder v=new VersitContactBuilder();
	// This fixed value is set before any mapped property is added.
	v.setValue(strings[13],strings[14]);
			
  // Each mapping entry emits a property only when at least one of its fields has text, so empty
  // contacts produce no mapped lines.
  for(int i=0;i<fieldMappings.length;++i)
  {
  addFieldGroup(fieldMappings[i],v,datum);
  }
	
  //calculate the display name
  String fullName=datum.getFullName();
  // The display name falls back from the full name to strings[16], then strings[15], and finally
  // the constant strings[3].
  if(fullName.length()==0)
  {
	fullName=datum.getField(strings[16]);
	if(fullName.length()==0)
	{  
      fullName=datum.getField(strings[15]);
      if(fullName.length()==0)
	  {
         fullName=strings[3];
	  }
	}        
  }
	  
    // A four-value placeholder property is added only when the card has none by that name.
    if(v.getProperty("")==null)
    {
      ContentLine line=new ContentLine("");
      line.setValue("");
      line.setValue("");
      line.setValue("");
      line.setValue("");
      v.addProperty(line);
    }
    ContentLine line=new ContentLine(strings[11]);
    line.setValue(fullName);
    v.addProperty(line);
     
    // Both fields filled from the repeated property in readCard are written back as notes, which
    // keeps that round trip.
    v.addNote(datum.getField(strings[15]));
    v.addNote(datum.getField(strings[7]));
    
	// The nested component is built only when strings[2] or strings[10] has text, mirroring the
	// two fields readCard reads from it.
	if (datum.getField(strings[2]).length()>0 || datum.getField(strings[10]).length()>0) 
	{
		VersitContactBuilder adrLine = new VersitContactBuilder();
		v.setValue(strings[13],strings[14]);
	    String extended = "";
	    String street = "";
	    String locality = "";
	    
	    // String.split treats strings[12] as a regex. An empty field still yields one empty part,
	    // so case 0 is not reached that way, and parts beyond the third are dropped.
	    String[] parts =datum.getField(strings[2]).split(strings[12]);
	   
	    switch (parts.length)
	    {
	    case 0:
	    	break;
	    case 1:
	    	street = parts[0];
	    	break;
	    case 2:
	    	street = parts[0];
	    	locality = parts[1];
	    	break;
	    default:
	       street = parts[0];
	       extended= parts[1];
	       locality = parts[2];    
	    }
	    
	    adrLine.addName("",street,extended,locality,"");
	    
	    // The phone is added to the nested component only when it is non-empty.
	    String homePhone=datum.getField(strings[10]);
	    if(homePhone.length()>0)
	    {
	 	   adrLine.addHomePhone(homePhone);
	    }
	   
	    ContentLine endLine = new ContentLine(strings[8]);
	    endLine.setComponent(adrLine);
	    v.addProperty(endLine);
	}
    
	  String path=datum.getImagePath();
	  if(path!=null)
	  {
	  // The whole file is read into memory through the viewer's file system, and the stream is
	  // closed in finally even when reading throws.
	  InputStream input=sc.getFileSystem().openInput(viewer,path);
      byte[]inputBytes;
      try
      {
        inputBytes=input.readAllBytes();
      }
      finally
      {
        input.close();
      }
      
      //determine file type

      String extension=path.substring(
         path.lastIndexOf('.')+1);

      String type;
      // The extension is the text after the last '.', or the whole path when there is no dot.
      // strings[9] maps to strings[4], strings[6] or strings[0] maps to strings[5], and anything
      // else aborts the export.
      if(extension.equalsIgnoreCase(strings[9]))
      {
         type=strings[4];
      }
      else if(extension.equalsIgnoreCase(strings[6])||
              extension.equalsIgnoreCase(strings[0]))
         {
         type=strings[5];
          }
      
      else throw new Exception(
            strings[1]+extension+"");
      
        v.addPhoto(type,inputBytes);
	  }
    // The complete component is logged at level 2 before being returned.
    AbstractLogger.getInstance().logMessage(2,v.toString());
    return v;
	}

   /**
    * Declared to return int but always throws, so it can be called where an expression is
    * expected.
    */
   public static int throwError(int code)
   {
	   throw new CodedException(code);
   }

/**
 * Emits at most one property per mapping entry, built from mask[0..2] plus every field of the
 * entry in order, but only when some field has text.
 */
private static void addFieldGroup(String[][]mapping,
		VersitContactBuilder pdu,ContactDatum datum)
{
	boolean add=false;
	
	String[] plet=mapping[0];
    	//check if any fields present
	String[] fields=mapping[1];
	   
	for(int dex=0;!add&&dex<fields.length;
       ++dex)
	{
	   String value=datum.getField(fields[dex]);
	   if(value!=null&&value.length() > 0)
	   {
		   add=true;
	   }
	}
	
	//if present
	if(add)
	{
		// mask[1] and mask[2] are added as values ahead of the field values, and mask entries past
		// index 2 are ignored here.
		ContentLine line=new ContentLine(plet[0]);
	    if(plet.length>=2)
	    {
	       line.addValue(plet[1]);
	       if(plet.length>=3)
	       {
	          line.addValue(plet[2]);
	       }
	    }
	    
	   for(int dex=0;
	          dex<fields.length;
	          ++dex)
	   {
	      String value=datum.getField(fields[dex]);
	      // Only the strings[18] property has its non-null values rewritten with TextUtils.replace
	      // before being set.
	      if(plet[0].equals(strings[18])&&
	         value!=null)
	      {
	         value=TextUtils.replace(value,"","");
	      }
	      line.setValue(value);
	   }
	   
	   pdu.addProperty(line);
	}
}

//decodes an obfuscated string constant
private static char[]toXorChars(String in)
   {
   // A one-char input has its char XORed here and again in decodeString, so the two keys combine;
   // longer input is returned unchanged.
   char[]result=in.toCharArray();
   if(result.length<2)
      {
      result[0]^=80;
      }  
   return result;
   }

private static String decodeString(char[]in)
   {
   // Same scheme as in VcardExporter, but with this class's own five key values selected by dex%5.
   for(int dex=0,count=in.length;dex<count;++dex)
      {
      in[dex]^=
         ((dex%5)==0)?114:
         ((dex%5)==1)?42:
         ((dex%5)==2)?31:
         ((dex%5)==3)?8:
         80;
      }
   return new String(in).intern();
   }

}
