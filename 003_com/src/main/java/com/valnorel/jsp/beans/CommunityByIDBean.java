/*
 * Fetches one community by id through the runtime service's invoke call and exposes it in the
 * public community field. setPageContext must be called first, because one of the call's arguments
 * is an attribute read from the page context.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.context2.RuntimeState;

public class CommunityByIDBean extends DynamicBean
{
	
  public CommunityManagerDatum community;
  
  public void setSourceBean(Long aCommunityID) throws Exception
  {
      // invoke receives lookupKeys[2] and lookupKeys[0], then the page attribute named by
      // lookupKeys[1], then the id. A result that is not a CommunityManagerDatum makes the cast
      // throw ClassCastException.
      this.community = ((CommunityManagerDatum)RuntimeState.getService().invoke(lookupKeys[2], lookupKeys[0], this.pageContext.findAttribute(lookupKeys[1]), aCommunityID));
  }
  
  private static char[] toScrambledChars(String in)
  {
      char[] out = in.toCharArray();
      
      if (out.length < 2)
      {
          out[0] = (char)(out[0] ^ 0x72);
      }
      return out;
  }
  
  // XOR-decodes a key with a repeating five-value mask
  private static String decodeString(char[] in)
  {
      // Position i uses mask value i % 5, so indices 0, 5 and 10 all use 0xD.
      for(int i=0, j=in.length; i<j; ++i)
      {
          switch(i % 5)
          {
              case 0: in[i] = (char)(in[i] ^ 0xD); break;
              case 1: in[i] = (char)(in[i] ^ 0x22); break;
              case 2: in[i] = (char)(in[i] ^ 0x19); break;
              case 3: in[i] = (char)(in[i] ^ 0x9); break;
              default:in[i] = (char)(in[i] ^ 0x72); break;
          }
      }
      return new String(in).intern();
  }
  
  private static String[] lookupKeys = 
      {
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars(""))
      };
}
