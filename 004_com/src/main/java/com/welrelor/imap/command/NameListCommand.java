/*
 * Runs the same listing as ListCommand but with its own command text, which ListCommand.run
 * compares to pick its listing mode.
 */
package com.welrelor.imap.command;

final class NameListCommand extends ListCommand
{

	private static String strings=
	decode(toKeyChars(""));
	public NameListCommand()
	{
		super();
		text=strings;
	}
private static String decode(char[] s)
{
for (int i=0;i<s.length;i++)
	switch (i%5) {
  case 0:
    s[i]^=19;
    break;
  case 1:
    s[i]^=17;
    break;
  case 2:
    s[i]^=97;
    break;
  case 3:
    s[i]^=41;
    break;
  case 4:
    s[i]^=83;
    break;
  }
return new String(s).intern();
}
private static char[] toKeyChars(String s)
{
char[] k=s.toCharArray();
if (k.length<2)
    k[0]^=83;
return k;
}
}
