/*
 * Produces a hash chain from a starting text. The first getHash() returns the text as given. Each
 * later call replaces the text with the Base64 form of the SHA-1 digest of its current value and
 * returns that. setText swaps the current value, so the next hash is taken of the new text. main
 * prints up to ten links of a chain.
 */
package com.welrelor.freedom.session;

import com.welrelor.util.Base64;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class Sha1Hasher {

    private String text;
    private SHA1Digest digest = new SHA1Digest();
    private byte hashBytes[];
    private boolean first = true;
    private static String strings[] = {
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    //-------------------------------------------------

    public Sha1Hasher(String text) {
        this.text = text;
        // The result array is sized by the digest itself, 20 bytes for SHA-1, and is reused by
        // every call.
        hashBytes = new byte[digest.getDigestSize()];
    }

    //-------------------------------------------------
    public String getHash() {
        if (first) {
            first = false;
        } else {
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // across platforms. For example, calls 1, 2 and 3 on seed T return T, B64(SHA1(T)) and
            // B64(SHA1(B64(SHA1(T)))).
            digest.reset();
            byte[] message = text.getBytes();
            digest.update(message, 0, message.length);
            digest.doFinal(hashBytes, 0);
            text = Base64.encode(hashBytes);
        }
        return text;
    }

    //-------------------------------------------------

    public void setText(String text) {
        this.text = text;
    }

    public static void main(String[] args) {

        boolean b = Config.flag;
        Sha1Hasher hasher = new Sha1Hasher(strings[1]);

        for (int i = 0; i < 10; ++i) {
            System.out.println("" + i + strings[0] + hasher.getHash());
            // When Config.flag was true at start, only the first line is printed, and it shows the
            // unhashed seed.
            if (b) {
                break;
            }
        }
    }


    private static char [] decodeChars(String unicodeHex)
        {
            char[] charStream = unicodeHex.toCharArray();
            if (charStream.length < 2){
                charStream[0] ^= 28;
            }
            return charStream;
        }

        /**
         * Keys are 67, 59, 22, 121 and 28 for index mod 5 = 0 to 4.
         */
        private static String decodeString(char[] charStream)
        {
            int charStreamSize = charStream .length;

            for (int index = 0; charStreamSize > index; index++)
            {

                switch (index % 5)
                {
                    case 1 :
                        charStream[index] = (char) (charStream[index] ^ 59 );
                        break;
	
                    case 2 :
                        charStream[index] = (char) (charStream[index] ^ 22 );
                        break;

                    case 3 :
                        charStream[index] = (char) (charStream[index] ^ 121 );
                        break;

                    case 4 :
                        charStream[index] = (char) (charStream[index] ^ 28 );
                        break;

                    case 0 :
                        charStream[index] = (char) (charStream[index] ^ 67 );
                        break;

                }

            }

            return (new String(charStream)).intern();

        }   

}
