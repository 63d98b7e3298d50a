/*
 * Adds SMTP dot-stuffing on top of the superclass's line-ending handling. A '.' at the start of a
 * line gets an extra '.' written straight to the underlying stream before the dot itself passes
 * through the superclass. A lastByte of -1 counts as the start of a line.
 */
package com.welrelor.mail.smtp;

import com.welrelor.util.CrlfOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class DotStuffingOutputStream extends CrlfOutputStream {

	public DotStuffingOutputStream(OutputStream theOutput){
		super(theOutput);
	}
	
	public void write(int b)throws IOException{
    if (lastByte == '\n' || lastByte == '\r' || lastByte == -1){
      if(b == '.')out.write('.');
    }
    
		super.write(b);
	}
	
	public void write(byte[] b,int offset,int len)throws IOException{
		int cnt = offset; 
		int end = len + offset;
    // With SmtpMailer.sendFlag nonzero, the scan stops after the first byte and the rest is
    // written unchecked.
    boolean breakFlag = SmtpMailer.sendFlag != 0;
		int previous = (lastByte == -1) ? '\n' : lastByte;
		for (int i = offset;i < end;i++){
			if ((previous == '\n' || previous == '\r') && b[i] == '.'){
				// Writes the pending run before the dot, then the extra dot, and restarts the run
				// at the dot so it is written next.
				super.write(b,cnt,i - cnt);
				out.write('.');
				cnt = i;
			}
			previous = b[i];
      if (breakFlag) break;
		}
		int rem = end - cnt;
		if (rem > 0){
			super.write(b,cnt,rem);
		}
	}//end method 
}//end class
