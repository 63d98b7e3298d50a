/*
 * A component with no data of its own: its only behaviour is to report a fixed name, computed once
 * at class load. The base class writeComponent uses that name in its begin and end lines.
 */
package com.welrelor.versit;

class VCardContainer extends VersitComponent 
{
 private static String name = decode(decode(""));

    public VCardContainer() 
    {
     super();
 }
 /**
  * Gets the name attribute of this container
  * 
  * @return The name value
  */
 @Override
 String getName() 
 {
     return name;
 }  
 

    /**
     * Turns the text into a char array, first XOR-ing the single character of a one-character
     * input with 0x1c.
     */
    private static char[] decode(String input) 
    {
        char[] result = input.toCharArray();
        if (result.length < 2) {
            result[0] ^= 0x1c;
        }
        return result;
    }
    
    /**
     * XORs each char in place with a key chosen by its index modulo 5, then returns the interned
     * string.
     */
    private static String decode(char[] input) 
    {
        int length = input.length;
        char[] result = input;
        for (int index = 0; length > index; index++) 
        {
            char item = result[index];
            int key = 0;;
            switch (index % 5) {
                case 0:
                    key = 0x57;
                    break;
                case 1:
                    key = 0x64;
                    break;
                case 2:
                    key = 0x06;
                    break;
                case 3:
                    key = 0x71;
                    break;
                default:
                    key = 0x1c;
                    break;
            }
            result[index] = (char) (item ^ key);
        }
        return (new String(result)).intern();
    }

}
