package com.welrelor.mail.delivery;

import com.welrelor.io.support.NewlinePrintWriter;
import com.welrelor.io.support.Pop3Part;
import com.welrelor.mail.ClientOutputSink;
import com.welrelor.mail.Terminator;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.StreamCopier;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.mail.MessagingException;

class Pop3Handler
{
	
	// stands in for deleted messages and for the unused index 0
	private static final Pop3Part placeholderMessage = new Pop3Part()
		{
			public String getPop3Id() throws Exception
				{
				throw new UnsupportedOperationException();
				}

			public File getFile() throws Exception
				{
				throw new UnsupportedOperationException();
				}

			public long getSize() throws Exception
				{
				throw new UnsupportedOperationException();
				}
		};
	
	private static Hashtable loggedInUsers = new Hashtable();
	
	// constants
	private static int STATE_START = 0;
	private static int STATE_USER = 1;
	private static int STATE_TRANSACTION = 2;

	
	// strings
	private static final String okResponse = fromXorChars(toXorChars(""));
	private static final String errResponse = fromXorChars(toXorChars(""));
	private static String[] strings;
	static {
		String[] values = new String[49];
		values[0] = fromXorChars(toXorChars(""));
		values[1] = fromXorChars(toXorChars(""));
		values[2] = fromXorChars(toXorChars(""));
		values[3] = fromXorChars(toXorChars(""));
		values[4] = fromXorChars(toXorChars(""));
		values[5] = fromXorChars(toXorChars(""));
		values[6] = fromXorChars(toXorChars(""));
		values[7] = fromXorChars(toXorChars(""));
		values[8] = fromXorChars(toXorChars(""));
		values[9] = fromXorChars(toXorChars(""));
		values[10] = fromXorChars(toXorChars(""));
		values[11] = fromXorChars(toXorChars(""));
		values[12] = fromXorChars(toXorChars(""));
		values[13] = fromXorChars(toXorChars(""));
		values[14] = fromXorChars(toXorChars(""));
		values[15] = fromXorChars(toXorChars(""));
		values[16] = fromXorChars(toXorChars(""));
		values[17] = fromXorChars(toXorChars(""));
		values[18] = fromXorChars(toXorChars(""));
		values[19] = fromXorChars(toXorChars(""));
		values[20] = fromXorChars(toXorChars(""));
		values[21] = fromXorChars(toXorChars(""));
		values[22] = fromXorChars(toXorChars(""));
		values[23] = fromXorChars(toXorChars(""));
		values[24] = fromXorChars(toXorChars(""));
		values[25] = fromXorChars(toXorChars(""));
		values[26] = fromXorChars(toXorChars(""));
		values[27] = fromXorChars(toXorChars(""));
		values[28] = fromXorChars(toXorChars(""));
		values[29] = fromXorChars(toXorChars(""));
		values[30] = fromXorChars(toXorChars(""));
		values[31] = fromXorChars(toXorChars(""));
		values[32] = fromXorChars(toXorChars(""));
		values[33] = fromXorChars(toXorChars(""));
		values[34] = fromXorChars(toXorChars(""));
		values[35] = fromXorChars(toXorChars(""));
		values[36] = fromXorChars(toXorChars(""));
		values[37] = fromXorChars(toXorChars(""));
		values[38] = fromXorChars(toXorChars(""));
		values[39] = fromXorChars(toXorChars(""));
		values[40] = fromXorChars(toXorChars(""));
		values[41] = fromXorChars(toXorChars(""));
		values[42] = fromXorChars(toXorChars(""));
		values[43] = fromXorChars(toXorChars(""));
		values[44] = fromXorChars(toXorChars(""));
		values[45] = fromXorChars(toXorChars(""));
		values[46] = fromXorChars(toXorChars(""));
		values[47] = fromXorChars(toXorChars(""));
		values[48] = fromXorChars(toXorChars(""));
		strings = values;
	}

	// the client socket
	private Socket socket;
	
	// streams used to communicate with the client
	private BufferedReader reader;
	private PrintWriter writer;
	private OutputStream outputStream;
	
	// the client ip address
	private String clientAddress;
	
	// the state of the pop session
	private int state;
	
	// the user associated with the current session
	// (currentUser is set to null when the session quits)
	private String currentUser;
	private String pendingUser;
	private ArrayList userList;
	
	// the messages that the user can access
	private List messages = new ArrayList();
	
	// the pop3 ids of the massages that have
	// been deleted during the current transaction
	private Set deletedIds = new HashSet();
	
	private TreeSet retrievedFiles;
	
	private SharedCounters logger;
	// timeout
	private int timeoutMillis = 20000;
	
	// the handler chosen for plain or ssl connections
	private BackgroundTask context;
	
	private MailContext server;
	
	private boolean useSsl;
	
	Pop3Handler(SocketConnection connection) throws Exception
		{
		try
			{
			socket = connection.getSocket();
			server = MailContext.getInstance();
			useSsl = connection.isSecure();
			if (useSsl)
				{
				context = server.quarantineHandler;
				if (MailContext.debugFlag)
					{
					context = server.forwardingHandler;
					}
				}
			else
				{
				context = server.forwardingHandler;
				}
	
			
			// run the session with the client
			runSession();
			}
		finally
			{
			if (socket != null)
				{
				try
					{
					socket.close();
					}
				catch (Throwable t)
					{
					SharedCounters.getInstance().logMessage(0,strings[24]);
					SharedCounters.getInstance().logException(0,t);
					}
				}
				try
					{
					releaseUsers();
					MailContext.getInstance().mailHost.releaseResources();
					}
				catch (Throwable t)
					{
					SharedCounters.getInstance().logException(0,t);
					}
			}
		}
		
		
		private void releaseUsers()
			{
			boolean debug = MailContext.debugFlag;
			if (userList != null)
				{
				for (String userName : (ArrayList<String>)userList)
					{
					loggedInUsers.remove(userName);
					if (debug) break;
					}
				userList.clear();
				}
			}
	
	// runs the session loop
	private void runSession() throws IOException
		{
		// get the streams to talk to the client
		try
			{
			reader = new BufferedReader(
					new InputStreamReader(socket.getInputStream()));
			outputStream = socket.getOutputStream();
			writer = new NewlinePrintWriter(outputStream,true);
			
			// get the client ip address
			clientAddress = socket.getInetAddress().getHostAddress();
			}
		catch (Throwable t)
			{
			context.owner.logErrorWithCause(142,strings[15] + t.getMessage(),t);
			// try to close the socket before bugging out
			try
				{
				socket.close();
				}
			catch (Throwable t2)
				{
				// log any exception thrown by the close()
				context.owner.logException(142,strings[16] + t2.getMessage(),t2);
				}
			return;
			}
		
		// log the connect
		context.owner.logDebug(148,strings[22] + clientAddress);
		
		try
			{
			// initialize session variables
			state = STATE_START;
			currentUser = strings[23];
			
			// what do we say now?
			writer.println(strings[1] + context.owner.hostName + strings[18]);

			// loop on input from the client
			// and respond appropriately
			while (handleLine(reader.readLine()));
			
			// close the socket
			socket.close();
			
			// log end of connect
			context.owner.logDebug(148,strings[21]);			
			}
		catch (Exception e)
			{
			writer.println(strings[17]);
			writer.flush();
			context.owner.logException(142,strings[19] + clientAddress + strings[20] + e.getMessage(),e);
			try
				{
				socket.close();
				}
			catch (Throwable t)
				{
				// log any exception thrown by the close()
				context.owner.logException(142,strings[16] + t.getMessage(),t);
				}
			}
		}
	
	private void loadInbox() throws Exception
		{
		MailContext server = this.server;
		messages = MailContext.getInstance().mailHost.getInbox(currentUser);
		messages.add(0,placeholderMessage);
		}
	
	// processes a line from the client
	// and returns false if the session is over
	// and true otherwise
	private boolean handleLine(String line)
		{
		boolean debug = MailContext.debugFlag;
		try
			{
			// if line is null then the client has hungup
			if (line == null) return false;

			// log input
			if (!line.trim().regionMatches(true, 0, strings[36], 0, strings[36].length()))
				{
				context.owner.logDebug(148,strings[32] + line);
				}
			else
				{
				context.owner.logDebug(148,strings[29]);
				if (debug) context.owner.logDebug(148,strings[32] + line);
				};

			// process the commands
			// all commands start with the command name, followed by a space
			line = line.trim();
			StringTokenizer st = new StringTokenizer(line," ");
			int tc = st.countTokens();
			if (tc == 0) return true;
			String command = tc>0?st.nextToken():line;
			String x = null;
			if (tc > 1) x = st.nextToken();
			String y = null;
			if (tc > 2) y = st.nextToken();
			
			
			// dispatch handling
			dispatch:
				{
				if (command.equalsIgnoreCase(strings[31])) 
					{
					handleUser(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[36])) 
					{
					handlePass(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[40])) 
					{
					handleStat(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[41])) 
					{
					handleList(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[33])) 
					{
					handleUidl(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[35])) 
					{
					handleReset(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[39])) 
					{
					handleDelete(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[34])) 
					{
					handleNoop(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[28])) 
					{
					handleRetr(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[38])) 
					{
					handleTop(command,x,y);
					if (!debug) break dispatch;
					}
				if (command.equalsIgnoreCase(strings[37])) 
					{
					handleQuit(command,x,y);
					if (debug) handleUnknown(command,x,y);
					}
				else
					{
					handleUnknown(command,x,y);
					}
				}
			
			// return true if the session isnt over
			return !command.equalsIgnoreCase(strings[37]);
			}
		catch (Throwable t)
			{
			SharedCounters.getInstance().logException(0,t);
			writer.println(strings[30]);
			return false;
			}
		}
	
	
	// handles the user command
	private void handleUser(String command, String x, String y)
		{
		// see if the ssl thing is ok
		if (useSsl)
			{
			if (!context.owner.mailHost.allowSSL())
				{
				writer.println(strings[47]);
				return;
				}
			}
		
		if (state == STATE_START && x != null)
			{
			currentUser = x.toLowerCase();
			String res = context.owner.mailHost.isValidUserAccount(currentUser,clientAddress);
			if (res == null)
				{
				// the currentUser will not have a message list yet
				// we will build the list when the password is sent
				state = STATE_USER;
				writer.println(okResponse);
				if (!MailContext.debugFlag) return;
				}
			else
				{
				writer.println(strings[25] + res);
				return;
				}
			}
		// error
		writer.println(errResponse);
		}

	
	// handles the pass command
	private void handlePass(String command, String x, String y) throws Exception
		{
		boolean debug = MailContext.debugFlag;
		if (state == STATE_USER && x != null)
			{
			if (server.mailHost.auhenticateUser(currentUser,x,strings[12],clientAddress))
				{
				LogFacade.log(142,strings[14] + currentUser + strings[9] + clientAddress + strings[11] + useSsl + "");
				register:
					{
					if (loggedInUsers.containsKey(currentUser))
						{
						writer.println(strings[13]);
						state = STATE_START;
						return;
						}

					if (userList == null) userList = new ArrayList(2);
					userList.add(currentUser);
					loggedInUsers.put(currentUser,currentUser);
					}
				state = STATE_TRANSACTION;
				writer.println(strings[8] + currentUser);
				loadInbox();
				if (debug)
					{
					state = STATE_START;
					writer.println(strings[10]);
					};
				}
			else
				{
				state = STATE_START;
				writer.println(strings[10]);
				};
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the stat command
	private void handleStat(String command, String x, String y)
		{
		boolean debug = MailContext.debugFlag;
		// output the number and size of messages that havnt be deleted
		if (state == STATE_TRANSACTION)
			{
			long size = 0;
			int number = 0;
			try
				{
				for (Pop3Part message : (List<Pop3Part>)messages)
					{
					if (message != placeholderMessage)
						{
						try
							{
							size += message.getSize();
							++number;
							}
						catch (Exception e)
							{
							LogFacade.logError(0,142,e);
							throw new MessagingException(strings[0] + e.getMessage());
							}
						}
					if (debug) break;
					}
				writer.println(strings[1] + number + " " + size); 
				}
			catch (MessagingException e)
				{
				writer.println(errResponse);
				}
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the list command
	private void handleList(String command, String x, String y) throws Exception
		{
		boolean debug = MailContext.debugFlag;
		// output the number and size of messages that havnt be deleted
		// and the size of each message
		// if x is not null then list the size of the requested message
		if (state == STATE_TRANSACTION)
			{
			if (x == null)
				{
				long size = 0;
				int number = 0;
				try
					{
					for (Pop3Part message : (List<Pop3Part>)messages)
						{
						if (message != placeholderMessage)
							{
							size += message.getSize();
							++number;
							}
						if (debug) break;
						}
					writer.println(strings[1] + number + " " + size);
					int i = 0; 
					for (Pop3Part message : (List<Pop3Part>)messages)
						{
						if (message != placeholderMessage)
							{
							writer.println(i + " " + message.getSize());
							}
						++i;
						if (debug) break;
						}
					writer.println("");
					}
				catch (MessagingException e)
					{
					writer.println(errResponse);
					}
				if (!debug) return;
				}
			int n = 0;
			try
				{
				n = Integer.parseInt(x);
				Pop3Part message = (Pop3Part)messages.get(n);
				if (message != placeholderMessage)
					{
					writer.println(strings[1] + n + " " + message.getSize());
					if (!debug) return;
					}
				writer.println(strings[2] + n + strings[6]);
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				writer.println(strings[2] + n + strings[6]); 
				}
			catch (NumberFormatException e2)
				{
				writer.println(strings[25] + x + strings[26]);
				}
			catch (MessagingException e)
				{
				writer.println(errResponse);
				}
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the uidl command
	private void handleUidl(String command, String x, String y) throws Exception
		{
		boolean debug = MailContext.debugFlag;
		if (state == STATE_TRANSACTION)
			{
			// if x is null then list all messages
			// otherwise list the message in x
			if (x == null)
				{
				writer.println(strings[27]);
				int i = 0; 
				for (Pop3Part message : (List<Pop3Part>)messages)
					{
					if (message != placeholderMessage)
						{
						writer.println(i + " " + message.getPop3Id());
						}
					++i;
					if (debug) break;
					}
				writer.println("");
				if (!debug) return;
				}
			int n = 0;
			try
				{
				n = Integer.parseInt(x);
				Pop3Part message = (Pop3Part)messages.get(n);
				if (message != placeholderMessage)
					{
					writer.println(strings[1] + n + " " + message.getPop3Id());
					if (!debug) return;
					}
				writer.println(strings[2] + n + strings[6]);
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				writer.println(strings[2] + n + strings[6]); 
				}
			catch (NumberFormatException e2)
				{
				writer.println(strings[25] + x + strings[26]);
				}
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the reset command
	private void handleReset(String command, String x, String y) throws Exception
		{
		if (state == STATE_TRANSACTION)
			{
			loadInbox();
			writer.println(okResponse);
			if (!MailContext.debugFlag) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the delete command
	private void handleDelete(String command, String x, String y) throws Exception
		{
		boolean debug = MailContext.debugFlag;
		if (state == STATE_TRANSACTION)
			{
			// if x is null then error
			// otherwise delete the message in x
			int n = 0;
			try
				{
				n = Integer.parseInt(x);
				}
			catch (Exception e)
				{
				writer.println(strings[43]);
				return;
				}
			try
				{
				Pop3Part message = (Pop3Part)messages.get(n);
				if (message == placeholderMessage)
					{
					writer.println(strings[2] + n + strings[6]);
					if (debug)
						{
						messages.set(n,placeholderMessage);
						deletedIds.add(message.getPop3Id());
						writer.println(strings[42]);
						}
					}
				else
					{
					messages.set(n,placeholderMessage);
					deletedIds.add(message.getPop3Id());
					writer.println(strings[42]);
					}
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				writer.println(strings[2] + n + strings[6]);
				}
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the noop command
	private void handleNoop(String command, String x, String y)
		{
		// the server just needs to respond positively in
		// a transaction
		if (state == STATE_TRANSACTION)
			{
			writer.println(okResponse);
			if (!MailContext.debugFlag) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// outputs the given message to the socket
	private void handleRetr(String command, String x, String y) throws Exception
		{
		boolean debug = MailContext.debugFlag;
		if (state == STATE_TRANSACTION)
			{
			// if x is null then error
			// otherwise output the message in x
			int n = 0;
			try
				{
				n = Integer.parseInt(x.trim());
				}
			catch (Exception e)
				{
				writer.println(strings[46]);
				return;
				}
			try
				{
				Pop3Part message = (Pop3Part)messages.get(n);
				if (message != placeholderMessage)
					{
					writer.println(strings[3]);
					StreamCopier copier = StreamCopier.getThreadInstance();
					FileInputStream fin = null;
					try
						{
						File file = message.getFile();
						if (file == null)
							{
							throw new IOException(strings[45] + message.getPop3Id() + "");
							}
						fin = new FileInputStream(file);
						copier.copy(fin,new ClientOutputSink(outputStream));
						}
					finally
						{
						IOUtils.closeQuietly(fin);
						}
					
					outputStream.write(Terminator.TERMINATOR);
					if (retrievedFiles == null) retrievedFiles = new TreeSet();
					retrievedFiles.add(message.getFile().getName());
					
					
					if (!debug) return;
					}
				writer.println(strings[2] + n + strings[44]); 
				}
			catch (IOException e)
				{
				LogFacade.logError(142,e);
				writer.println(strings[4]);
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				writer.println(strings[2] + n + strings[6]);
				}
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	// handles the top command
	// which is basically the retr command
	// output the headers and the first y lines of the message x
	private void handleTop(String command, String x, String y) throws Exception
		{
		boolean debug = MailContext.debugFlag;
		if (state == STATE_TRANSACTION)
			{
			// if x is null then error
			// otherwise list the message in x
			int n = 0;
			int lineCount = 0;
			try
				{
				n = Integer.parseInt(x);
				lineCount = Integer.parseInt(y);
				}
			catch (NumberFormatException e)
				{
				writer.println(strings[7]);
				return;
				}
			try
				{
				Pop3Part message = (Pop3Part)messages.get(n);
				if (message != placeholderMessage)
					{
					writer.println(strings[3]);
					InputStream fin = null;
					try
						{
						// print out the headers
						File file = message.getFile();
						fin = new FileInputStream(file);
						DataInputStream stream = new DataInputStream(fin);
						String temp = stream.readLine();
						while (temp != null && temp.length() > 0)
							{
							writer.println(temp);
							temp = stream.readLine();
							if (debug) break;
							}
						writer.println();
						
						// print out the first lineCount lines of the body
						int count = 0;
						temp = stream.readLine();
						while (temp != null && count < lineCount)
							{
							writer.println(temp);
							temp = stream.readLine();
							++count;
							if (debug) break;
							}
						}
					finally
						{
						if (fin != null)
							{
							try
								{
								fin.close();
								}
							catch (Exception e)
								{
								SharedCounters.getInstance().logException(0,e);
								}
							}
						}
					outputStream.write(Terminator.TERMINATOR);
					if (!debug) return;
					}
				writer.println(strings[2] + n + strings[5]); 
				}
			catch (IOException e)
				{
				writer.println(strings[4]);
				}
			catch (ArrayIndexOutOfBoundsException e)
				{
				writer.println(strings[2] + n + strings[6]);
				}
			if (!debug) return;
			}
		// error
		writer.println(errResponse);
		}
	
	
	// handles the quit command
	private void handleQuit(String command, String x, String y) throws Exception
		{
		// check to see if we are marking messages for deletion
		// if so then delete them
		
		// reset the sessions state variables
		if (state != STATE_START && state != STATE_USER)
			{
			// delete all the messages marked for deletion
			if (deletedIds.size() > 0)
				{
				server.mailHost.deletePop3Ids(currentUser,deletedIds);
				}
			server.mailHost.notifyPOP3End(currentUser,retrievedFiles);
			writer.println(strings[48]);
			releaseUsers();
			currentUser = null;
			pendingUser = null;
			return;
			}
		writer.println(strings[48]);
		}
	
	// handles unknow commands
	private void handleUnknown(String command, String x, String y)
		{
		writer.println(errResponse);
		}

	private static char[] toXorChars(String input)
		{
		char[] chars = input.toCharArray();
		if (chars.length < 2) chars[0] ^= 59;
		return chars;
		}
		
	private static String fromXorChars(char[] chars)
		{
		for (int i=0,x=chars.length;i<x;++i)
			{
			chars[i] ^= i%5 == 0?80:i%5 == 1?105:i%5 == 2?114:i%5 == 3?28:59;
			}
		return new String(chars).intern();
		}

}
