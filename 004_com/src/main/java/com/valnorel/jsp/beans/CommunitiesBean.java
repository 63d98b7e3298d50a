/*
 * Loads community data when the page context is set. It looks up the communities for a scoped
 * attribute through RuntimeContext and sorts them with FolderComparator into the communities
 * array. It also fetches the complete community collection separately. It does not extend
 * DynamicBean and keeps its own pageContext.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.web.FolderComparator;
import com.welrelor.freedom.files.RuntimeContext;

import java.util.Arrays;
import java.util.Collection;

import javax.servlet.jsp.PageContext;

public class CommunitiesBean {
	
    public CommunityManagerDatum[] communities;
    public Collection allcommunities;
    
    protected PageContext pageContext;
		
    public void setPageContext(PageContext pc) throws Exception{
        pageContext = pc;
        Collection mainFolders = (Collection) RuntimeContext.getContext().lookup(strings[1], strings[3], pageContext.findAttribute(strings[2]));
        // Copies into an array sized exactly to the collection; an element that is not a
        // CommunityManagerDatum makes toArray throw ArrayStoreException.
        communities = (CommunityManagerDatum[]) mainFolders.toArray(new CommunityManagerDatum[mainFolders.size()]);
        // Sorts the array in place, so pages see communities in FolderComparator order.
        Arrays.sort(communities, new FolderComparator());
        allcommunities = (Collection) RuntimeContext.getContext().lookup(strings[1], strings[0]);
    }
        
/**
 * prepareChars plays the role of toChars, and decode applies the same position-mod-5 XOR with this
 * class's keys.
 */
private static char[] prepareChars(String s){char[] cx=s.toCharArray();if(cx.length<2)cx[0]^=0x28;return cx;}private static String decode(char[] cx){for(int i=0,j=cx.length;i<j;i++){char key;switch(i%5){case 0:key=0x65;break;case 1:key=0x0f;break;case 2:key=0x4c;break;case 3:key=0x17;break;default:key=0x28;}cx[i]^=key;}return new String(cx).intern();}
private static String[] strings={decode(prepareChars("")),decode(prepareChars("")),decode(prepareChars("")),decode(prepareChars(""))};}
