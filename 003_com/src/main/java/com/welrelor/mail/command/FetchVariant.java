package com.welrelor.mail.command;

/**
 * This command aliases the {@link FetchCommand2} under its own name.
 *
 * @see CommandFactory
 */
final class FetchVariant extends FetchCommand2
{
   private static String variantName = 
   decodeChars(prepareChars(""));
   /**
    * Default constructor.
    */
   public FetchVariant()
   {
      super();
      name = variantName;
   }

   private static char[] prepareChars(String s){
       char[] wv = s.toCharArray();
       if (wv.length < 2) wv[0] ^= 19; return wv;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?87:i%5==1?75:i%5==2?35:i%5==3?51:19; } return new String(c).intern(); }
}
