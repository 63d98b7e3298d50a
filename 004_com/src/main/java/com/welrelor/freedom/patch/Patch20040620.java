/*
 * Rewrites tagged references inside stored item text for two folders, giving each referenced path
 * a per-domain name and registering that name through services. apply stores the context and its
 * account service in fields that processFolder reads, then handles both folders in order. For each
 * row, processFolder scans eight indexed text columns and decodes their tokens with TagCodec. For
 * every token with the S[11] prefix it picks or reuses a name, calls the services when the name is
 * new, and collects a replacement token. A column with any replacements is written back to the
 * same row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TagCodec;
import com.welrelor.util.TextUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Patch20040620 implements ContextPatch {

    // - CLASS IMPLEMENTATION
    // ------------------------------------------------------------------
	
	public void apply(ServerContext context)
		throws Exception {
	
		AbstractLogger logger = context.getLogger();
		this.context = context;
		items = this.context.getServerConfig();
	
		logger.logMessage(1, S[22]);
		
		// Both folders run in this order against one pathCache, so a path already named in the
		// first folder is reused in the second without service calls.
		processFolder(S[21]);
		processFolder(S[23]);
	}
	
	// ~ HELPER METHODS
	// ---------------------------------------------------------------------------
	
	private void processFolder(String folder) throws Exception {
		ServerContext context = this.context;
		context.setState(2);
		
		// ~ Read the folder.
		
		SimpleQuery query = new SimpleQuery(S[17]+folder);
		ResultSetSource queryResult = query.prepare();

		ArrayList owners = new ArrayList();
		HashMap values = new HashMap();
		
		// ~ Process all folder files.
		
		ResultSet rs = queryResult.queryResults();
		// The try covers one row: any Throwable is logged and the loop moves on to the next row,
		// while columns of that row already written stay updated.
		while (rs.next()) { try {
			
			long itemId = rs.getLong(S[13]);
			long userId = rs.getLong(S[15]);
			
			for (int i = 0; i < 8; i++) {
			
				String itemData = rs.getString(S[10]+i);
				if (itemData == null) { continue; }
				
				// Null columns are skipped, and values is cleared for each column, so replacements
				// never carry over from one column to the next.
				values.clear();
				Iterator tokens = TagCodec.iterate(itemData);
				while (tokens.hasNext()) {
				
					String token = (String)tokens.next();
					if (!token.startsWith(S[11])) { continue; }

					owners.clear();
					// Drops the first three characters and the last one; a token shorter than four
					// characters throws here, and the row's catch then ends that row.
					String origname = token.substring(3, token.length()-1);
					String newname = null;
					
					// We need to derive the new filename that will represent this attachment.
					
					UserAccount userAccount = items.fetchById(userId);
					long persistenceId = userAccount.getDomainId();
					
					// First we will rule out a filename.
					
					int pos = origname.lastIndexOf('/');
					String fileName = (pos == -1) ? origname : origname.substring(pos+1);
					newname = fileName;
					
					// Append a counter until the name is unused or already mapped to this path.
					
					int idx = 1;
					String id = null;
					boolean isNew = true;
					do {
						if (idx > 1) {
							newname = newname + idx;
						}
						idx++;
						id = persistenceId + S[16] + newname;
						String cacheKey = (String)pathCache.get(id);
						if (cacheKey == null) { break; }
					
						if (cacheKey.equals(origname)) {
							isNew = false;
							break;
						}
					} while (true); 
					
					// Only a newly chosen name is cached and sent to the services; a reused name
					// goes straight to the replacement below.
					if (isNew) {
						id = persistenceId + S[16] + newname;
						pathCache.put(id, origname);
					
						// Resolve the share ids of the original path and the contact data for them.
						
						long shareIds[] = (long[])context.callService(
							S[8],
							S[14],
							userAccount.getUserKey(),
							origname);
						
						ContactDatum contactData[] = (ContactDatum[])context.callService(
							S[8],
							S[0],
							userAccount.getUserKey(),
							shareIds);
						
						// Map each contact's owner to a user account id.
						
						for (int j=0; j < contactData.length; j++) {
							String docOwner = contactData[j].getField(S[18]);
							
							UserAccount toUserAccount =
								items.findByNameAndAccount(
									docOwner,
									userAccount);
							
							owners.add(new Long(toUserAccount.getId()));
						}
						
						long userIds[] = new long[owners.size()];
						for (int j=0; j < userIds.length; j++) {
							userIds[j] = ((Long)owners.get(j)).longValue();
						}
						
						UserAccount accountReference =
							items.findByRef(userAccount.getDomainId());
							
						context.invokeService(
							S[5],
							S[6],
							accountReference.getUserKey(),
							newname,
							userIds);
						
						context.invokeService(
							S[7],
							S[9],
							userAccount,
							S[3],
							S[2]+origname+S[12]+newname+(""));
					}
					
					// Recorded for new and reused names alike and keyed by the whole token, so a
					// repeated token maps to one replacement.
					values.put(token, S[20]+newname);
				
				} // END WHILE
				
				// ~ UPDATE AN ITEMFIELD IF ATTRIBUTE CHANGED
				
				if (values.size() > 0) {
					// Replace tokens with new set of tokens.
					String replaced = TextUtils.replaceEach(itemData, values);
					
					// The statement text is built from the folder and the column index i, which
					// matches the column read above; placeholder 1 takes the replaced text and
					// placeholder 2 the row id.
					StringBuffer sb = new StringBuffer();
					sb.append(S[19]);
					sb.append(folder);
					sb.append(S[4]);
					sb.append(i);
					sb.append(S[1]);
					
					SimpleUpdate update = new SimpleUpdate(sb.toString());
					RowCounter rowCounter = update.prepare();
					
					rowCounter.setString(1, replaced);
					rowCounter.setLong(2, itemId);
					rowCounter.rowCount();
				}
				
				// ~ End for loop.
			}
			
		} catch (Throwable t) { AbstractLogger.getInstance().logException(0, t); }}
	}
	
	/**
	 * Maps persistence id plus S[16] plus the chosen name to the original path, and is never
	 * cleared for the life of the instance.
	 */
	private Map pathCache = new HashMap();
	private AccountService items;
	
	// ~ CONTEXT OBJECTS
	// ---------------------------------------------------------------------------

	private ServerContext context;

	// ~ INIT
	// --------------------------------------------------------------------------

	private static String S[] = new String[] {
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x5c;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 6;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 80;
				break;
			default:
				key = 92;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
