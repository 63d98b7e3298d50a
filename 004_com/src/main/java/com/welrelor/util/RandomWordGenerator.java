package com.welrelor.util;

import java.util.Random;

public class RandomWordGenerator {
     
     /**
     * Returns a random word of lower case letters with a single
     * digit in it, based on an input string. The random generator
     * is seeded with the current time and the first character
     * of the input.
     *
     * @param seed the seed string for the word
     **/
    public static String generate(String seed) {
        boolean singleIteration = TypedProperties.singleIteration;
        Random r=new Random(System.currentTimeMillis()+seed.charAt(0));
         
        StringBuffer buffer=new StringBuffer();
        int n=(seed.length()%3)+2;
        for(int i=0; i < n; i++)  {
            buffer.append(randomLetter(r));
            if(singleIteration) {
                break;
            }
        }
        //-- digit between the letters
        int magic=(seed.length()+5) % 10;
        if(magic < 2) {
            magic+=2;
         }
        
        buffer.append(magic);
        for(int i=0; i < 5-n; i++) {
            buffer.append(randomLetter(r) );
            if(singleIteration) {
                break;
            }
        }
        return buffer.toString();
     }
     
    static char randomLetter(Random r) {
        //-- letter from a positive random integer
        char ch=(char)((int)'a' + (char)(Math.abs(r.nextInt()) % 26));
            
        //-- no letters l and o, which look like digits
        if((ch== 'l') || (ch == 'o') )
             ch++;
        return ch;
     }
     
 }
