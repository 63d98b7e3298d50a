/*
 * Encrypts and decrypts byte arrays with Triple DES (DESede) in CBC mode with block padding,
 * through Bouncy Castle. encrypt puts the payload length in front as 4 little-endian bytes before
 * ciphering. decrypt reads that length back to trim the result.
 */
package com.welrelor.util;

public class PayloadCipher
{
        public static byte[] decrypt(final byte[] bytes_,
        												final byte[] key_) throws Exception
        {
        		byte[] bytes = transform(bytes_,key_,false);
        		
            int pos = 0;
            // The decrypted buffer is sized by getOutputSize and can be longer than the real data,
            // so the length prefix gives the true size. For example, a 5-byte payload plus its
            // prefix is 9 bytes, padded to 16. On decrypt, bytes 4 to 8 are copied out.
            int ln = HexUtils.readIntLittleEndian(bytes,pos);
            byte[] newbytes = new byte[ln];
            System.arraycopy(bytes,4,newbytes,0,ln);
            
            return newbytes;    				
        }
        public static byte[] encrypt(final byte[] bytes_,
        												final byte[] key_) throws Exception
        {
            byte[] newbytes = new byte[bytes_.length + 4];            
            HexUtils.writeIntLittleEndian(bytes_.length,newbytes,0);
            System.arraycopy(bytes_,0,newbytes,4,bytes_.length);            
            return transform(newbytes,key_,true);
        }
        private static byte[] transform(final byte[] bytes_,final byte[] key_, final boolean cipher_) throws Exception
        {        		
    				org.bouncycastle.crypto.engines.DESedeEngine blockCipher = new org.bouncycastle.crypto.engines.DESedeEngine();
	    			byte[] key = key_;
	    			// Short keys are repeated to fill 24 bytes.
	    			if(key_.length < 24)
	    			{
	    				byte[] k = new byte[24];
	    				// The loop copies the whole key until the last copy would reach the end,
	    				// then copies only what fits. A 10-byte key fills 0-9 and 10-19, then its
	    				// first 4 bytes fill 20-23. Keys of 24 bytes or more are used as they are.
	    				for(int i=0; i < k.length; i+=key_.length)
	    				{
	    					int l = key_.length;
	    					if(l + i >= k.length)
	    					{
	    						l = k.length - i;
	    					}
	    					System.arraycopy(key_,0,k,i,l);
	    				}
	    				key = k;
	    			}
                
                org.bouncycastle.crypto.params.KeyParameter keyParam = new org.bouncycastle.crypto.params.KeyParameter(key);   
              	org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(blockCipher));				                
                // cipher_ true encrypts and false decrypts, so one method serves both directions.
                cipher.init(cipher_,keyParam);
                byte[] encrypted = new byte[cipher.getOutputSize(bytes_.length)]; 
                int outputLen = cipher.processBytes(bytes_, 0, bytes_.length, encrypted, 0);
                cipher.doFinal(encrypted, outputLen);
                return encrypted;                    				
        }
}
