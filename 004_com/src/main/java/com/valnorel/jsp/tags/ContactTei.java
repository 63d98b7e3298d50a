/*
 * Tells the JSP translator which scripting variables the contact tag's body may use: fifteen fixed
 * names plus one per ContactFields.fieldNames entry, formed from nameBase and the field name.
 * Every variable is declared new and NESTED, so it is visible only inside the tag body. All of
 * them live in one array, built once in the static initializer. getVariableInfo returns that array
 * for every tag use, whatever its attributes.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactFields;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactTei extends TagExtraInfo implements TeiClasses {
   public VariableInfo[] getVariableInfo(TagData data) {
      return vinfo;
   }

   /**
    * Prefix joined to each contact field name to form the per-field variable names.
    */
   static final String nameBase=decode(toXorChars(""));
   static final String VI_ID=decode(toXorChars(""));
   
   static final String VI_HAS_IMAGE=decode(toXorChars(""));
   
   static final String VI_IS_VALNOREL_USER=decode(toXorChars(""));
   
   static final String VI_IMAGE_URL=decode(toXorChars(""));
   
   static final String VI_LINK_DELETE=decode(toXorChars(""));
   
   static final String VI_LINK_EDIT=decode(toXorChars(""));
   
   static final String VI_LINK_VIEW=decode(toXorChars(""));
   
   static final String VI_FULL_NAME=decode(toXorChars(""));
   static final String VI_FULL_EMAIL=decode(toXorChars(""));
   static final String VI_FULL_EMAIL2=decode(toXorChars(""));
   
   static final String VI_HAS_EMAIL=decode(toXorChars(""));
   static final String VI_HAS_EMAIL2=decode(toXorChars(""));
   
   static final String VI_PRIMARY_PHONE=decode(toXorChars(""));
   
   /** true when the contact datum represents a new contact */
   static final String IS_NEW=decode(toXorChars(""));
   static final String LINK_UPDATE=decode(toXorChars(""));
   static final String VI_BIRTHDAY_DATE=decode(toXorChars(""));
   static final String VI_ANNIVERSARY_DATE=decode(toXorChars(""));

   /**
    * Filled by the static block below; static initialization runs in textual order, so that block
    * must stay after the name constants or it would read them as null.
    */
   private static VariableInfo[] vinfo;

   static {
      // Each entry gives a name, a type class name, declare=true and NESTED scope; adding an entry
      // here also grows vinfo, whose size is taken from vis.length.
      VariableInfo[] vis = {
	 new VariableInfo(VI_ID,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_IMAGE_URL,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_HAS_IMAGE,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_LINK_DELETE,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_LINK_EDIT,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_LINK_VIEW,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),

	 new VariableInfo(VI_FULL_NAME,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_FULL_EMAIL,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_FULL_EMAIL2,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_HAS_EMAIL,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
	 new VariableInfo(VI_HAS_EMAIL2,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),

	 new VariableInfo(VI_PRIMARY_PHONE,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),

	 new VariableInfo(VI_IS_VALNOREL_USER,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),

	 new VariableInfo(LINK_UPDATE,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),

	 new VariableInfo(IS_NEW,
			  decode(toXorChars("")),
			  true, VariableInfo.NESTED),
      };
      // Fixed entries come first, then the fields: with 15 fixed entries and, say, 20 field names
      // the array holds 35, and field i sits at index 15 + i.
      vinfo = new VariableInfo[vis.length + ContactFields.fieldNames.length];
      System.arraycopy(vis, 0, vinfo, 0, vis.length);
      // k always equals i, so it only mirrors the loop index.
      int k=0;
      for (int i = 0; i < ContactFields.fieldNames.length; ++i)
	 vinfo[vis.length + k++] =
	    new VariableInfo(nameBase + ContactFields.fieldNames[i],
			     decode(toXorChars("")),
			     true, VariableInfo.NESTED);
   }

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0x14;return cs;}

private static String decode(char[] cs){
for(int i=0,n=0,value[]={40,9,59,34,20},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
