/*
 * Adds two entries to a file-backed server properties file when the first of them is absent, and
 * writes a bundled resource into a subdirectory of the data directory for each. apply stores the
 * context in a field so installFile can reach the data directory and the live properties; it
 * checks the properties type and the first key, then calls installFile twice in order. Failures
 * inside the checks and installs are caught and logged, not thrown.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertyFileEditor;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 *	Fills in missing entries in the properties file and copies the matching
 *	bundled resource into the data directory.
 *	Only done if the property is missing from the file.
 */
public class Patch20040115 implements Patch,ContactFields {
    /**
     * Writes the entry to the file, copies the resource to a file named by defaultCgi, then sets
     * the same value on the in-memory properties so later reads see it without a reload; both
     * entries get the same constant prefix before the file name.
     */
    private void installFile(PropertyFileEditor pfe, String propKey, String defaultCgi) throws Exception {
        // record the entry in the properties file
		pfe.setEntry(propKey,strings[9]+defaultCgi);
		String r=strings[7];
		// The resource path does not depend on the arguments, so both calls copy the same
		// resource; a missing resource throws, which apply catches.
		InputStream in=getClass().getResourceAsStream(r);
		if(in==null)throw new Exception(strings[8]+r);
		File dir=new File(session.getDataDirectory(),strings[6]);
		// The result of mkdirs is not checked; if the directory still does not exist, opening the
		// output stream fails.
		dir.mkdirs();
		FileOutputStream out=new FileOutputStream(new File(dir,defaultCgi));
		StreamCopier.getInstance().copyBuffered(in,out);
		in.close();
		out.close();
		session.getProperties().setProperty(propKey,strings[9]+defaultCgi);
    }
    /**
     * Set by apply before installFile runs; installFile reads it, so it must not be called before
     * apply.
     */
    ServerContext session;
    public void apply(ServerContext s) throws Exception {
        AbstractLogger l=s.getErrorLogger();
		l.logMessageAt(1,strings[3]);
		this.session=s;
		try {
			TypedProperties p=s.getProperties();
            if(!(p instanceof FileProperties)){
				// only file-backed properties can be edited
				return;
			}
			// Only the first key is checked; the second key is written whenever the first is
			// missing.
			String val=p.getStringRequired(strings[2],false);
			if (null != val) {
				/* nothing to do if the property already exists */
				return;
			}
			String fn=((FileProperties)p).getPath();
			File f=new File(fn);
			PropertyFileEditor pfe=new PropertyFileEditor(f);
			installFile(pfe,strings[2],strings[4]);
			installFile(pfe,strings[0],strings[5]);
		}catch(Throwable e){
			l.logTwo(0,1,strings[1]);
			l.logErrorTwo(0,1,e);
		}
	}
    private static String[]strings={
		decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };private static char[] toChars(String arg) {char[] inX= arg.toCharArray();if(inX.length<2) {inX[0]=(char)(((int)inX[0])^((87)));}return inX;}private static String decode(char[]in){int len=in.length;for(int i=0;len>i;i++){switch(i%5){case 1:in[i]=(char)(in[i]^((73)));break;case 2:in[i]=(char)(in[i]^((7)));break;case 3:in[i]=(char)(in[i]^((111)));break;case 4:in[i]=(char)(in[i]^((87)));break;default:in[i]=(char)(in[i]^((109)));break;}
}return new String(in).intern();}}
