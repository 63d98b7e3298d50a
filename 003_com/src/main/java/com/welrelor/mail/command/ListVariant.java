package com.welrelor.mail.command;

/**
 * Variant of {@link ListCommand} with its own command name.
 *
 * @see CommandFactory
 */
final class ListVariant extends ListCommand
{
   private static String variantName = 
   decodeChars(prepareChars(""));
   /**
    * Default constructor.
    */
   public ListVariant()
   {
      super();
      name = variantName;
   }

   private static char[] prepareChars(String s){
       char[] a = s.toCharArray();
       if (a.length < 2) a[0] ^= 53; return a;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?9:i%5==1?104:i%5==2?106:i%5==3?36:53; } return new String(c).intern(); }
}
