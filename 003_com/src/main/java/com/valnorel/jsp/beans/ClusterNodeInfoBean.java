/*
 * Exposes cluster node status to JSP pages. setPageContext stores a folder handler URL, and
 * setSourceBean stores how long ago the given node last sent a heartbeat.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.util.ClusterNodeInfo;

import javax.servlet.jsp.PageContext;

public class ClusterNodeInfoBean extends DynamicBean
{
	/**
	 * Created in setPageContext and used only there.
	 */
	protected SessionUrlEncoder reqparams;

//__{
// Decoding of the obfuscated string table
private static char[] toScrambledChars(String aString)  
{
 char[] enc=aString.toCharArray();
 if (enc.length<2) { enc[0]=(char)(enc[0]^0x1E); }
 return(enc);
	}

	private static String decodeString(char[] aString)
	{
	 for (int a=0, b=aString.length; a<b; a++) { aString[a]=(char)(aString[a]^(((a%5==4)?((char)30):a%5==3?((char)22):((a%5!=2)?((a%5==1)?((char)113):((char)95)):((char)95))))); }
	 return(new String(aString).intern());
	}
	
private static String[] labels={decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))};
//__}

	public void setPageContext( PageContext pc) throws Exception
	{
		super.setPageContext( pc);
		reqparams = new SessionUrlEncoder( pageContext);
		reqparams.setServletPath( FolderHandler.servletName);
		reqparams.addParam(labels[1], labels[2]);
		put(labels[0], reqparams.buildUrl());
	}

	public void setSourceBean( ClusterNodeInfo cni) throws Exception
	{
		// The time since the heartbeat is divided by 1000 with integer division. For a millisecond
		// timestamp this gives whole seconds, truncated: 2500 ms gives 2.
		put(labels[3], new Long(
			(System.currentTimeMillis() - cni.getLastHeartBeat())/1000L));
	}

}
