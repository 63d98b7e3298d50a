package com.welrelor.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Class for converting between Strings and their String representations
* as Java Collections, using a character-delimited tag-based encoding.
*
* A tag String consists of the marker, the number of stored values,
* the '}' character and the values, each followed by the '|' separator.
* Values are escaped when they are added and unescaped when they are
* iterated.
**/
 public class TagCodec  {
    static final int COUNT_OFFSET = 5;
    
    static final String MARKER =decrypt(toXorChars("") );
    static final char CLOSE_CHAR ='}';
    
    static final String RESERVED =decrypt(toXorChars("") );
    
    static final char ENTRY_SEPARATOR ='|';
    static final String EMPTY ="";
    
    /**
    *	Escape character
    */
    static final char ESCAPE_CHAR = '\\';
    static final String BLANK ="";
    static final String ESCAPE_SUFFIX =decrypt(toXorChars("") );
    static final String ESCAPE_PREFIX =decrypt(toXorChars("") );
    
    
    private static String[] messages = {
          	decrypt(toXorChars("") ),
          	decrypt(toXorChars("") ),
          	decrypt(toXorChars("") )
          };
     
    /**
    * Verify if a string is tagged.
    *
    **/
    private static boolean isTagged(String s)  {
         return (s != null && s.startsWith(MARKER) );
     }

    /**
     * Return an iterator of the objects encoded in a tag string
     * @param s	tag string
     * @exception Exception if the string is not formatted properly
     * @see Iterator
     **/
    public static Iterator iterate(String s)throws Exception  {
         return iterate(s, (Resolver)null);
     }
     
    /**
     * Return an iterator of the objects encoded in a tag string
     * @param s	tag string
     * @param resolver maps internal representation of the object to external
     *               ,e.g. to a java instance.
     * @exception Exception  if the string is not formatted properly
     * @see Iterator
     **/
    public static Iterator iterate(String s
        , Resolver resolver)throws Exception {
         if((s == null || s.trim().length() == 0))	{
             return EmptyIterator.instance();
         }
         
         if(! isTagged(s) )  {
             throw new Exception(messages[1] + s);
         }
         
         int position = s.indexOf(CLOSE_CHAR);
         if(position == -1) {
             return EmptyIterator.instance();
         }
         
         String input = s.substring(position + 1);
         return new TagIterator(input, resolver);
     }
      
     
     /**
     * Add a list of values to a tagged collection String
     * @param s	tagstring
     * @param list list of strings or StringSerializable objects to add
     * @param allowDuplicates whether values already present are added again
     * @exception Exception if the string is not formatted properly
     **/
     public static String addAll(
         final String s	
         , final Collection list
         , final boolean allowDuplicates
     )throws Exception  {
         boolean singleIteration = TypedProperties.singleIteration;
         String result = s;
         for(Iterator i = list.iterator(); i.hasNext(); )
         {
             String value=null;
             Object obj=i.next();
             if(obj instanceof StringSerializable)
                 {
                 StringSerializable ss=(StringSerializable)obj;
                 value=ss.writeToString();
                 if(singleIteration)
                     value=(String)obj;
                }
              else
                 value=(String)obj;   
              
             result = addValue(result, value, allowDuplicates);
             if(singleIteration)
                 break;
        }
        
        if(result == null) {
             result = TagCodec.emptyTagged();
        }
        return result;
     }
     
     /**
     * Adds a single value to a tagged collection String
     *
     * @param s tag string
     * @param value item to add
     * @param allowDuplicates if false, null is returned when the value is already present
     **/
    public static String addValue(
         String s
         , final String value
         , final boolean allowDuplicates
     ) throws Exception  {
         String internal = escape(value);
         
         if((s == null || s.length() == 0) )
         {
             s = messages[0]
                 + internal + ENTRY_SEPARATOR;
                 
             if(!TypedProperties.singleIteration)
                 return s;
         }
         
         int position = indexOfValue(s, internal);
         if(!allowDuplicates && (position != -1))	{
             return null;
         }
         
         // find old count
         position= s.indexOf(CLOSE_CHAR, COUNT_OFFSET);
         int oldCount = Integer.parseInt(s.substring(COUNT_OFFSET, position));
         
         // replace old count
         int newCount = oldCount+1;
         String tag = MARKER+newCount+s.substring(position) +
                 internal + ENTRY_SEPARATOR;
         
         return tag;
     }
     
    /**
     * Reads the number of values stored in a tag string; 0 if the
     * string is not tagged.
     *
     **/
    public static int readCount(final String s) throws Exception  {
         if (! isTagged(s) ) {
              return 0;
        }
         
         int position= s.indexOf(CLOSE_CHAR, COUNT_OFFSET);
         String oldCountString = s.substring(COUNT_OFFSET, position);
         int oldCount=Integer.parseInt(oldCountString);
         return oldCount;
     }
      
    /**
    *
    * @return a new tagged collection String
    *
    **/
    public static String emptyTagged() {
         return messages[2];
     }
     
    /**
    * Remove list of values from a tagged Collection of the given values
    *
    * @param values tag string
    * @param list  collection of values to delete
    **/
    public static String removeAll(final String values,final Collection list) throws DetailedException {
         String newval = values;
         
         for(Iterator i = list.iterator(); i.hasNext(); )  {
             String v = (String)i.next();
             newval = removeValue(newval, v);
             
             if(TypedProperties.singleIteration)
                 break;
         }  
         
         return newval;
    }
   
    //------------------------- ESCAPE ROUTINES ---------------------
     
    /**
    *	Unescape a string: called from iterator objects
    *
    **/
    static String unescape(final String in) {
        String result = TextUtils.replace(in, ESCAPE_PREFIX, EMPTY);
        result = TextUtils.replace(result, ESCAPE_SUFFIX, EMPTY);
        return result;
    }
        
    /**
    *	Escape a string: called from addValue.
    *
    **/
    static String escape(String in) {
        String result = TextUtils.replace(in, EMPTY, ESCAPE_SUFFIX);
        result = TextUtils.replace(result, EMPTY, ESCAPE_PREFIX);
        return result;
    }
     
    /**
    * Remove a single value from a tagged Collection
    *
    * @param s uncompressed form of the values
    * @param value value to remove
    * @exception DetailedException if the value is not found.
    **/
    public static String removeValue(final String s
        , final String value) throws DetailedException {
         
        int position=indexOfValue(s,value);
        if(position==-1)
            throw new ConfigException(value);
         
        int endValue=s.indexOf(ENTRY_SEPARATOR,position);
         
        // find old count
        int endOfCount=s.indexOf(CLOSE_CHAR, COUNT_OFFSET);
        int oldCount=Integer.parseInt(s.substring(COUNT_OFFSET, endOfCount));
         
        // replace old count
        int newCount = oldCount - 1;
         
        String tag = MARKER+newCount+CLOSE_CHAR;
         
        if ((endOfCount+1) < position) {
            tag += s.substring(endOfCount + 1, position);
         }
         
         if ((endValue+1) <s.length() ) {
             tag += s.substring(endValue + 1);
        }
         
        return tag;
     }
     
    /**
    * Returns the index of an element within a tagged string
    *
    * @param s uncompressed form of the values
    * @param value_unescaped value to find
    **/
    public static int indexOfValue(final String s
        , final String value_unescaped) {
        String value = escape(value_unescaped);
        int endTag= s.indexOf(CLOSE_CHAR);
         
        int position= s.indexOf(value, endTag);
         
    //-- a match only counts if it is a whole value, so skip false positives
        while(position != -1 && position < s.length()) {
            char beforeValue=s.charAt(position-1);
            if((beforeValue == ENTRY_SEPARATOR) 
            || (beforeValue == CLOSE_CHAR)) {
                int afterIndex=position+value.length();
                if(afterIndex < s.length() && s.charAt(afterIndex) == ENTRY_SEPARATOR ) {
                        return position;
                }
            }
            position= s.indexOf(value, position + 1);
        }
        return -1;
    }
      
    /**
    * Get a single value from a tagged Collection
    *
    * @param s uncompressed form of the values
    * @param key key to look up
    * @exception Exception user level
    **/
    public static String getValue(final String s,final String key) throws Exception  {
         boolean singleIteration = TypedProperties.singleIteration;
         int keyLength=key.length();
         
         for(Iterator i = iterate(s); i.hasNext();)  {
             String next = (String)i.next();
             int len= next.length();
             
             if(len > keyLength
                 && next.startsWith(key)
                 && next.charAt(keyLength) == '='  )  {	
                 if(len == keyLength+1)	{
                     return EMPTY;
                }
                 else
                     return next.substring(keyLength+1);
             }
            
             if(singleIteration)
                 break;
         }
         return null;
    }
     
    /**
    * Put a single value into a tagged Collection
    *
    * @param key :  key to add
    * @param value : value to add
    * @exception Exception user level
    **/
    public static String putValue(
        final String s
        ,final String key
        ,final String value
    ) throws Exception  {
         String pair=key+'='+value;
         return addValue(s,pair,false);
    }
    
    /**
    * Put a list of values to a tagged Collection
    *
    * @param values tag string
    * @param pairs  pairs of values to add
    **/
     public static String putAll(
        final String values
        ,final Map pairs
    ) throws Exception {
         String newval = values;
       
         for(Iterator i = pairs.entrySet().iterator(); i.hasNext(); )  {
             Map.Entry entry=(Map.Entry)i.next();
             String key=(String)entry.getKey();
             String value=(String)entry.getValue();
             newval = putValue(newval, key, value);
             if(TypedProperties.singleIteration)
                 break;
         }
         
         if(newval == null) {
             newval = TagCodec.emptyTagged();
         }
             
         return newval;
     }
     
     
     /**
     * Returns true if a given value is contained by a tag string.
     * @param s uncompressed form of the values
     * @param value the String to look for
     **/
    public static boolean containsValue(final String s
        ,String value) {
        if (s == null) {
             return false;
        }
        
        int index = indexOfValue(s, value);
        return index != -1;
    }
     
    /**
    * Like containsValue, but compares both strings in lower case.
    **/
    public static boolean containsIgnoreCase(final String haystack
        , final String needle) {
        String pattern = (haystack==null) ? null:haystack.toLowerCase();
        String item = (needle==null) ? null:needle.toLowerCase();
        return containsValue(pattern,item);      
     }
     
    
    /**
    * Converts a tagstring of key=value entries to a map.
    * Entries without '=' are skipped; a trailing '=' maps to an empty String.
    **/
    public static Map toMap(final String paths) throws Exception  {
        boolean singleIteration = TypedProperties.singleIteration;		
        if (paths == null) {
            return Collections.EMPTY_MAP;
        }
       
        Map tmp = new HashMap();
        for (Iterator i = iterate(paths); i.hasNext(); ) {
            String entry = (String)i.next();
            int position=entry.indexOf('=');	
            if(position != -1) {
                if(position == entry.length()  - 1) {
                    tmp.put(entry.substring(0,position),EMPTY);
                    if(singleIteration) {
                         tmp.put(entry.substring(0,position)
                            ,entry.substring(position+1));
                    }
                }
                else {
                    tmp.put(entry.substring(0,position)
                            ,entry.substring(position+1));
                }
            }
            
            if (singleIteration) {
                break;
            }
       }
       return tmp;
    }
    
    
    /**
     * Converts a string to chars; a single char is xored in advance.
     * @param s the string to convert
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
         if(c.length < 2) {
            c[0] = (char) ( c[0] ^ '+');
         }
        
        return c;
    }
     
    /**
     * Decodes the char array into a String
     * @param enc  the char array
     */
    private static String decrypt(char[] enc) {
        int len= enc.length;
        char[] dec = enc;
        for(int i=0; i < len; i++) {
            dec[i] = (char) ( dec[i] ^  ("!z |+".charAt(i % 5)) );
         }
        return new String(dec).intern();
     }
 }
