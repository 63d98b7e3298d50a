package com.welrelor.mail.format;

import com.welrelor.mail.MailFile;
import com.welrelor.mail.MailUtils;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TeeOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.internet.MimePart;

/**
 * Writes out an TEXT part of a message, writing out a size+token and using the
 * raw OutputStream. 处理完Token后，writer只写了一行，即长度行。
 */
public class BodyWriter extends PartWriter {

  @Override
  public void writeBody(MimePart part, OutputStream out, PrintWriter writer) throws Exception {
	  boolean DEBUG = Token.trace;

      com.welrelor.mail.MailFile f = ((MailFile)MailUtils.getRawStream(part)).getSource().getFile();
      long laststart = context.getStart();
      long fullsize = f.getSize();
      int size = limitLength((int) fullsize);//修正后的长度
      writer.write('{');
      writer.write(Integer.toString(size));
      writer.println('}');
      long end = laststart + size;
      InputStream is;
      is = f.newStream(laststart, end);
      // the body is copied with the tee switched off
      boolean disable = out instanceof TeeOutputStream;
      if (disable) {
    	  ((TeeOutputStream) out).setEnabled(false);
      }
      try {
          StreamCopier.getInstance().copy( is, out );
      } finally {
          if (disable)
        	  ((TeeOutputStream) out).setEnabled(true);
      }
      if(DEBUG)
    	  TNode.enabled =!TNode.enabled;
  }

}
