/*
 * Byte buffer that converts between encrypted strings and byte streams. toDecodedString reads the
 * collected bytes in the decoded charset, reverses ByteEncoder's encoding, and encrypts the result
 * through the RuntimeContext. openEncodedStream runs the same steps in reverse order: it decrypts,
 * encodes, and exposes the bytes as an input stream. Both methods therefore depend on the one
 * shared charset.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.ByteEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class EncodedBuffer extends ByteArrayOutputStream {

    private static String charset = decode(toXorChars(""));

    public String toDecodedString()
            throws Exception {
        // toByteArray copies the bytes written so far, so later writes to the buffer do not change
        // data.
        byte data[] = toByteArray();
        String result = ByteEncoder.decodeToString(new String(data, charset));
        return RuntimeContext.getContext().encrypt(result);
    }

    public static InputStream openEncodedStream(String source)
            throws Exception {
        source = RuntimeContext.getContext().decrypt(source);
        source = ByteEncoder.encode(source);
        // This must use the same charset as toDecodedString, or the bytes would map back to
        // different characters.
        byte data[] = source.getBytes(charset);
        return new ByteArrayInputStream(data);
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= '{';
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        // The key repeats every five characters: index 8 gives 8 % 5 = 3, so the key is 120.
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            switch (i % 5) {
                case 0: // '\0'
                    k = 58;
                    break;

                case 1: // '\001'
                    k = 114;
                    break;

                case 2: // '\002'
                    k = 83;
                    break;

                case 3: // '\003'
                    k = 120;
                    break;

                default:
                    k = 123;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        return (new String(ac2)).intern();
    }
}
