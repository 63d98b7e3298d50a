/*
 * Finds items in a folder that look like duplicates of a given element. setDataElement parses the
 * element's content, as a vCard in contact folders or otherwise as a calendar event in the current
 * user's time zone, and stores the result in datum. execute then picks the contact or event search
 * by the datum's type. Any failure there is logged and gives an empty result, which is wrapped by
 * the folder's own iterator. Contacts match on name plus one of four fields, while events and
 * tasks match on title and a two-hour time window.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.AuthenticationException;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.ICalConverter;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.LogFacade;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.VersitContactBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class FindDuplicatesQuery implements FindDataElementQuery {
	private BaseDataFolder2 folder;
	/**
	 * Stays null until setDataElement parses successfully; execute then returns an empty result.
	 */
	private Datum datum;	

	FindDuplicatesQuery(BaseDataFolder2 folder) {
		this.folder = folder;
	}

	public DataFolderConnection getDataFolderConnection() {
		return folder;
	}

	/**
	 * Never propagates a search error: any Throwable is logged and an empty iterator is returned
	 * instead.
	 */
	public DataSetIterator execute() throws IOException {
		LogFacade.log(CURRENT_TOPIC, strings[17]);	
		Iterator res = null;		
		try {
			if (datum != null) {
				if (datum instanceof ContactDatum) {
					res =  findDuplicateContacts((ContactDatum) datum);
				} else if (datum instanceof CalendarEventDatum) {
					res =  findDuplicateEvents((CalendarEventDatum) datum);
				}
			}
		} catch (Throwable e) {
			LogFacade.logAt(CURRENT_TOPIC,0,strings[11],e);
		}
		
		if (res == null) {
			res = EmptyIterator.getInstance();
		}
		LogFacade.log(CURRENT_TOPIC, strings[18]);	
		
		return folder.wrapIterator(res);	
	}

	/**
	 * The reader uses the platform default charset. A parse failure is logged and leaves any
	 * previously set datum in place.
	 */
	public void setDataElement(DataElement dataElement) {
		InputStreamReader r;
		try {
			r = new InputStreamReader(dataElement.getInputStream());						
			ContentLineReader clr = new ContentLineReader(r);
			
			if (folder instanceof ContactFolderConnection) {
				ContactDatum datum = new ContactDatum();
				VcardParser.readCard((VersitContactBuilder) clr.readComponent(),datum);
				this.datum = datum;
				// When breakFlag is non-zero, control falls through, and the event parse below
				// replaces the contact datum.
				if (BaseDataFolder.breakFlag == 0) {
					return;
				}
			}
			this.datum = ICalConverter.parseEvent(clr,CalendarSearcher.getTimeZone(this.currentUserKey()));
		} catch (Throwable e) {
			LogFacade.logAt(CURRENT_TOPIC,0,strings[11],e);
		}
	}

	public void close() throws IOException {
	}

	/**
	 * Authenticates again on every call, so each search triggers its own authentication.
	 */
	private UserKey currentUserKey() throws AuthenticationException {
		return folder.getStoreConnection().authenticate();
	}
	
	/**
	 * Runs one search per row of the version table, treating each row as a folder id path, and
	 * keeps matches in the order they are found.
	 */
	private Iterator findDuplicateContacts(ContactDatum datum) throws Exception {
		Collection coll = new ArrayList();
		long[][] contacts = ((VersionedDataFolder) folder.getDataFolder()).getVersionTable();
		
		for (int i = 0; i < contacts.length; i++) {
			collectContactMatches(coll,datum,contacts[i]);
			if (BaseDataFolder.breakFlag != 0) {
				break;
			}
		}
		return coll.iterator();		
	}

	/**
	 * Searches only the single folder path ls, without recursion, and filters the results locally.
	 */
	private void collectContactMatches(Collection coll, ContactDatum datum, long[] ls) throws Exception {
		ContactSearchParameters params = new ContactSearchParameters();
		params.baseFolderIdPath = ls;
		params.recursive = false;
		DatumExt[] res = ContactService.instance.searchContacts(currentUserKey(),params, 0, 100, 1, 1);
		for (int i = 0; i < res.length; i++) {
			ContactDatum cd = (ContactDatum) res[i].getDatum();
			
			// The full name is compared case-insensitively when the candidate has one. Otherwise a
			// single named field is compared instead, and when breakFlag is non-zero that field
			// comparison replaces the full-name result.
			boolean nameEquals = false;
			if (cd.getFullName().length() > 0) {
				nameEquals = cd.getFullName().equalsIgnoreCase(datum.getFullName());
				
				if (BaseDataFolder.breakFlag != 0) {
					nameEquals = cd.getField(strings[3]).equalsIgnoreCase(datum.getField(strings[3]));	
				}
			} else {
				nameEquals = cd.getField(strings[3]).equalsIgnoreCase(datum.getField(strings[3]));
			}
			
			// Emptiness is checked only on the candidate. For example, if the candidate's first
			// field is empty and its second equals the input's ignoring case, the second test adds
			// it and, with breakFlag at 0, the rest are skipped.
			if (nameEquals) {
				boolean firstFieldEmpty = cd.getField(strings[5]).length() == 0;
				boolean firstFieldEquals = cd.getField(strings[5]).equalsIgnoreCase(datum.getField(strings[5]));
				
				boolean secondFieldEmpty = cd.getField(strings[7]).length() == 0;
				boolean secondFieldEquals = cd.getField(strings[7]).equalsIgnoreCase(datum.getField(strings[7]));

				boolean thirdFieldEmpty = cd.getField(strings[1]).length() == 0;
				boolean thirdFieldEquals = cd.getField(strings[1]).equalsIgnoreCase(datum.getField(strings[1]));

				boolean fourthFieldEmpty = cd.getField(strings[9]).length() == 0;
				boolean fourthFieldEquals = cd.getField(strings[9]).equalsIgnoreCase(datum.getField(strings[9]));
				
				// With breakFlag at 0, each successful test adds the candidate and skips the
				// remaining tests, so a candidate is added at most once.
				if (!(firstFieldEmpty) && firstFieldEquals) {
					LogFacade.log(CURRENT_TOPIC, strings[10]+cd.getFullName()+strings[6] + datum.getField(strings[5]));					
					coll.add(cd);
					if (BaseDataFolder.breakFlag == 0) {
						continue;
					}
				}
				if (!(secondFieldEmpty) && secondFieldEquals) {
					LogFacade.log(CURRENT_TOPIC, strings[10]+cd.getFullName()+strings[0] + datum.getField(strings[7]));					
					coll.add(cd);
					if (BaseDataFolder.breakFlag == 0) {
						continue;
					}
				}
				if (!(thirdFieldEmpty) && thirdFieldEquals) {
					LogFacade.log(CURRENT_TOPIC, strings[10]+cd.getFullName()+strings[4] + datum.getField(strings[1]));
					coll.add(cd);
					if (BaseDataFolder.breakFlag == 0) {
						continue;
					}
				}
				if (!(fourthFieldEmpty) && fourthFieldEquals) {
					LogFacade.log(CURRENT_TOPIC, strings[10]+cd.getFullName()+strings[2] + datum.getField(strings[9]));
					coll.add(cd);
					if (BaseDataFolder.breakFlag == 0) {
						continue;
					}
				}
				
				// A name match alone is enough only when the candidate has none of the four fields
				// filled. A candidate with filled fields that all differ is not added.
				if (fourthFieldEmpty && secondFieldEmpty && thirdFieldEmpty && firstFieldEmpty) {
					LogFacade.log(CURRENT_TOPIC, strings[10]+cd.getFullName()+strings[8]);					
					coll.add(cd);			
				}
			}
			if (BaseDataFolder.breakFlag != 0) {
				break;
			}
		}			
	}

	/**
	 * Searches the folder's remote ids by the input's title. When etype is 2 only tasks are
	 * searched and compared by due date; otherwise only events are searched and compared by start
	 * date.
	 */
	private Iterator findDuplicateEvents(CalendarEventDatum datum) throws Exception {
		CalendarSearchParameters params = new CalendarSearchParameters();		
		Collection coll = new ArrayList();
		
		DatumExt[] events;
		long[] ids = ((RemoteDataFolder) folder.getDataFolder()).getRemoteIds();
		
		if (datum.etype == 2) {
			params.setSearchEvents(false);
			params.setSearchTasks(true);
			params.setTitle(new StringSearchParameter(datum.title,4));
			
			events =  CalendarSearcher.instance.searchRawEvents(currentUserKey(), params, ids, 0, 100, 2, 1);
	
			for (int i = 0; i < events.length; i++) {
				CalendarEventDatum edm = (CalendarEventDatum) events[i].getDatum();
				
				// The end dates must differ by strictly less than 7,200,000 ms. Due dates of 10:00
				// and 11:59 differ by 7,140,000 ms and match, while 10:00 and 12:00 do not.
				if (edm.has_due_date && datum.has_due_date) {
					long diff = edm.end_date - datum.end_date;				
					if (diff > -7200000L && diff < 7200000L) { //within +/- 2 hours
						LogFacade.log(CURRENT_TOPIC, strings[16] +edm.title + strings[14] +new Date(edm.end_date));					
							coll.add(edm);	
					} 
				}			
				// When neither item has a due date, a title hit alone is enough. When only one has
				// a due date, the item is never added.
				if (!edm.has_due_date && !datum.has_due_date) {
						LogFacade.log(CURRENT_TOPIC, strings[16] +edm.title + strings[13]);
						coll.add(edm);
				}
				if (BaseDataFolder.breakFlag != 0) {
					break;
				}
			}
			
			// With breakFlag at 0 the task search returns here and the event search below is not
			// run.
			if (BaseDataFolder.breakFlag == 0) {
				return coll.iterator();
			}
		}
		
		params.setSearchEvents(true);
		params.setSearchTasks(false);
		params.setTitle(new StringSearchParameter(datum.title,4));
		
		events =  CalendarSearcher.instance.searchRawEvents(currentUserKey(), params, ids, 0, 100, 2, 1);
		for (int i = 0; i < events.length; i++) {
			CalendarEventDatum edm = (CalendarEventDatum) events[i].getDatum();
			
			// Start dates must differ by strictly less than two hours. Starts of 09:00 and 10:30
			// differ by 5,400,000 ms and match.
			long diff = edm.start_date - datum.start_date;
			if (diff > -7200000L && diff < 7200000L) { //within +/- 2 hours
					LogFacade.log(CURRENT_TOPIC, strings[15] +edm.title + strings[12] +new Date(edm.start_date));
					coll.add(edm);	
				
			}			
			if (BaseDataFolder.breakFlag != 0) {
				break;
			}
		}
				
		return coll.iterator();
	}

	private static String[] strings;
	static {
		strings = new String[] { 
			unscramble(toScrambled("")),//0
			unscramble(toScrambled("")),//1
			unscramble(toScrambled("")),//2
			unscramble(toScrambled("")),//3
			unscramble(toScrambled("")),//4
			unscramble(toScrambled("")),//5
			unscramble(toScrambled("")),//6
			unscramble(toScrambled("")),//7
			unscramble(toScrambled("")),//8
			unscramble(toScrambled("")),//9
			unscramble(toScrambled("")),//10
			unscramble(toScrambled("")),//11
			unscramble(toScrambled("")),//12
			unscramble(toScrambled("")),//13
			unscramble(toScrambled("")),//14
			unscramble(toScrambled("")),//15
			unscramble(toScrambled("")),//16
			unscramble(toScrambled("")),//17
			unscramble(toScrambled("")),//18
		};
	}
	/**
	 * Logging topic used by every LogFacade call in this class.
	 */
	private static final int CURRENT_TOPIC = 154;
	private static char[] toScrambled(String str) {
		char[] c = str.toCharArray();
		if (c.length < 2) {
			c[0] ^= 0x6b;
		}
		return c;
	}
	
	private static String unscramble(char[] str) {		
		for (int i = 0, j = str.length; i < j; i++) {
			str[i]^=(i%5==0)?(char)21:(i%5==1)?(char)36:(i%5==2)?(char)39:(i%5==3)?(char)13:(char)107; 			
		}
		return new String(str).intern();
	}

}
