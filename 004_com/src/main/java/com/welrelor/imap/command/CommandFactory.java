/*
 * Builds a table from command names to handler classes and turns a name into a fresh command
 * object. The constructor fills the map and loads each class through Class.forName only while its
 * static field is still null, so every factory instance shares the loaded classes. create
 * upper-cases the name, looks up the class, instantiates it reflectively and sets the command's
 * text. Both the table keys and the class names come from a static array that is XOR-decoded when
 * the class is initialised.
 */
package com.welrelor.imap.command;

import java.util.HashMap;
import java.util.Map;

public final class CommandFactory
{
	/**
	 * Values are Class objects, not instances, so each create call returns a new command.
	 */
	private Map commands;
	/**
	 * Static caches for the loaded handler classes: once set, later factories reuse them without
	 * another forName call.
	 */
	static Class handlerClassB;
	static Class handlerClassC;
	static Class handlerClassD;
	static Class handlerClassE;
	static Class handlerClassF;
	static Class handlerClassG;
	static Class handlerClassH;
	static Class handlerClassI;
	static Class handlerClassJ;
	static Class handlerClassK;
	static Class handlerClassL;
	static Class handlerClassM;
	static Class handlerClassN;
	static Class handlerClassO;
	static Class handlerClassP;
	static Class handlerClassQ;
	static Class handlerClassR;
	static Class handlerClassS;
	static Class handlerClassT;
	static Class handlerClassU;
	static Class handlerClassV;
	static Class handlerClassW;
	static Class handlerClassX;
	static Class handlerClassY;
	static Class handlerClassZ;
	static Class handlerClassA;
	
	public CommandFactory()
	{
		super();
		
		commands=new HashMap();
		// Each entry maps one strings element to the class named by another element. The ternary
		// loads and caches the class only while its field is null. A missing class fails here in
		// the constructor, not later in create.
		commands.put(strings[52], (handlerClassB==null)?(handlerClassB=loadClass(strings[26])):handlerClassB);
		commands.put(strings[44], (handlerClassC==null)?(handlerClassC=loadClass(strings[36])):handlerClassC);
		commands.put(strings[19], (handlerClassD==null)?(handlerClassD=loadClass(strings[33])):handlerClassD);
		commands.put(strings[21], (handlerClassE==null)?(handlerClassE=loadClass(strings[16])):handlerClassE);
		commands.put(strings[22], (handlerClassF==null)?(handlerClassF=loadClass(strings[50])):handlerClassF);
		commands.put(strings[40], (handlerClassG==null)?(handlerClassG=loadClass(strings[9])):handlerClassG);
		commands.put(strings[42], (handlerClassH==null)?(handlerClassH=loadClass(strings[37])):handlerClassH);
		commands.put(strings[24], (handlerClassI==null)?(handlerClassI=loadClass(strings[10])):handlerClassI);
		commands.put(strings[39], (handlerClassJ==null)?(handlerClassJ=loadClass(strings[5])):handlerClassJ);
		commands.put(strings[30], (handlerClassK==null)?(handlerClassK=loadClass(strings[15])):handlerClassK);
		commands.put(strings[6], (handlerClassL==null)?(handlerClassL=loadClass(strings[25])):handlerClassL);
		commands.put(strings[27], (handlerClassM==null)?(handlerClassM=loadClass(strings[13])):handlerClassM);
		commands.put(strings[32], (handlerClassN==null)?(handlerClassN=loadClass(strings[47])):handlerClassN);
		commands.put(strings[46], (handlerClassO==null)?(handlerClassO=loadClass(strings[38])):handlerClassO);
		commands.put(strings[11], (handlerClassP==null)?(handlerClassP=loadClass(strings[51])):handlerClassP);
		commands.put(strings[20], (handlerClassQ==null)?(handlerClassQ=loadClass(strings[17])):handlerClassQ);
		commands.put(strings[4], (handlerClassR==null)?(handlerClassR=loadClass(strings[8])):handlerClassR);
		commands.put(strings[7], (handlerClassS==null)?(handlerClassS=loadClass(strings[18])):handlerClassS);
		commands.put(strings[34], (handlerClassT==null)?(handlerClassT=loadClass(strings[23])):handlerClassT);
		commands.put(strings[41], (handlerClassU==null)?(handlerClassU=loadClass(strings[1])):handlerClassU);
		commands.put(strings[43], (handlerClassV==null)?(handlerClassV=loadClass(strings[35])):handlerClassV);
		commands.put(strings[29], (handlerClassW==null)?(handlerClassW=loadClass(strings[31])):handlerClassW);
		commands.put(strings[45], (handlerClassX==null)?(handlerClassX=loadClass(strings[49])):handlerClassX);
		commands.put(strings[48], (handlerClassY==null)?(handlerClassY=loadClass(strings[3])):handlerClassY);
		commands.put(strings[28], (handlerClassZ==null)?(handlerClassZ=loadClass(strings[2])):handlerClassZ);
		commands.put(strings[12], (handlerClassA==null)?(handlerClassA=loadClass(strings[14])):handlerClassA);
	}
	
	// Map from the command name to the class of its implementation
	
	public Command2 create(String name) throws Exception
	{
		Class clazz;
		
		// The lookup uses the upper-cased name, so only upper-case keys can ever match, and a null
		// name fails here.
		name=name.toUpperCase();
		clazz=(Class)commands.get(name);
		
		// For an unknown name, the exception message is a fixed prefix followed by the upper-cased
		// name.
		if (clazz==null){
			throw new Exception(strings[0]+name);
		}
		
		// The mapped class must be a Command subtype with an accessible no-argument constructor,
		// or this reflective call fails.
		Command cmd=(Command)clazz.newInstance();
		// The command keeps the upper-cased name, not the caller's own spelling.
		cmd.setText(name);
		
		return cmd;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the
	 * constructor need not declare it.
	 */
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
/**
 * Filled once at class initialisation. The indexes used above refer to this order, so inserting or
 * removing an entry shifts every later index.
 */
private static String[] strings={
	decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
	,decode(toKeyChars(""))
};
/**
 * Rewrites the array in place, XOR-ing each char with a key picked by its position modulo 5. For
 * example, index 7 gives 7%5=2 and so key 27. Interning lets equal results share one String.
 */
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=74;
    break;
  case 1:
    s[i]^=52;
    break;
  case 2:
    s[i]^=27;
    break;
  case 3:
    s[i]^=57;
    break;
  case 4:
    s[i]^=14;
    break;
  }
return new String(s).intern();
}
/**
 * Returns the array that decode then rewrites. A one-char input first has its char XOR-ed with 14.
 */
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=14;
return k;
}
}
