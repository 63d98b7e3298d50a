/*
 * Serves the small-device client. Each public method turns the StringPair ticket into a UserEntry,
 * calls a named server service through registry.invokeService, and converts the returned model
 * objects into remote tree node types; the save methods convert client nodes back into model
 * records. registry is set only by init, which also registers this object under the "CLDCMain"
 * option, so init must run before any other call. login returns the starting tree of mail, message
 * boards, contacts, calendars and the user's own contact. The folder methods page their listings
 * PAGE_SIZE items at a time and add a "More..." entry that points to the next page.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum2.ContactsFolder;
import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.CalendarFolder;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.MessageBoardFolder;
import com.welrelor.freedom.model.MessageStub;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.VersionedItem;
import com.welrelor.freedom.remote.ContactNode;
import com.welrelor.freedom.remote.DatedEntry;
import com.welrelor.freedom.remote.FolderEntry;
import com.welrelor.freedom.remote.IndexedEntry;
import com.welrelor.freedom.remote.MessageEntry;
import com.welrelor.freedom.remote.StringPair;

import java.util.Enumeration;
import java.util.Vector;

public class FolderService implements ModuleLifecycle {

  /**
   * Null until init runs; every service call goes through it.
   */
  private ServerContext registry;
  /**
   * Longest body text returned; for example a 620-character body becomes its first 500 characters
   * followed by " ...TRUNCATED".
   */
  static final int MAX_BODY_LENGTH=500;
  /**
   * Entries per page; listings request PAGE_SIZE+1 rows so that an eighth row shows that another
   * page follows.
   */
  static final int PAGE_SIZE=7;

  public void destroy() throws Exception {
  }

  private UserEntry toSession(StringPair authToken) {
    // The ticket must really be an AccountCredentials because its account id is needed; any other
    // StringPair fails here with a ClassCastException.
    AccountCredentials cred=(AccountCredentials)authToken;
    return new UserEntry(authToken.first,authToken.second,cred.accountId);
  }

  /** Encapsulates the authentication logic */
  private UserAccount authenticate(UserEntry auth) throws Exception {
    return registry.getSecurityManager().findUserByInfo(auth);
  }

  private IndexedEntry buildMessageBoardTree (UserEntry user) throws Exception {
    MessageBoardFolder root;
    IndexedEntry folder;
    IndexedEntry no_children;

    int totalNodes=0;
    root=(MessageBoardFolder)registry.invokeService("MessageBoardService",
                              "getTree", user);

    folder=new IndexedEntry(root.getContent(),"Msg Boards", 0, 6);

    Enumeration e=root.children();
    while (e.hasMoreElements()) {
      MessageBoardCollection msgBoard=(MessageBoardCollection)e.nextElement();
      no_children=new IndexedEntry(msgBoard.getContent(),msgBoard.getName2(),
          msgBoard.getMessageCount(), 7);

      // The parent's setCount2 value is the sum of the boards' message counts; for example boards
      // with 3 and 4 messages give 7.
      int nodes=msgBoard.getMessageCount();
      totalNodes+=nodes;
      folder.addChild(no_children);
    }
    folder.setCount2(totalNodes);
    return folder;
  }

  private IndexedEntry buildMailTree(UserEntry user) throws Exception {
    IndexedEntry folder;
    MailFolderNode root = ( MailFolderNode )
      registry.invokeService("MailService","getTree",user);

    folder = new IndexedEntry(root.getContent(),root.getName2(),0,2);
    // The "SEND NEW MAIL" entry with id 0 is added before the real folders.
    folder.addChild(new IndexedEntry(0L,"SEND NEW MAIL",0,5));

    Enumeration e=root.children();
    int totalNodes=0;
    while (e.hasMoreElements()) {
      MailFolder no_children_folder;
      IndexedEntry no_children;
      no_children_folder = (MailFolder)e.nextElement();
      no_children = new IndexedEntry(no_children_folder.getContent(),
          no_children_folder.getName2(),
          no_children_folder.unreadCount, 3);

      // The folder total sums unread counts only; for example folders with 2 and 5 unread messages
      // give 7.
      int nodes=no_children_folder.unreadCount;
      totalNodes+=nodes;

      folder.addChild(no_children);
    }
    folder.setCount2(totalNodes);

    return folder;
  }

  private IndexedEntry buildCalendarTree(UserEntry user) throws Exception {
    CalendarFolder roleFolder;
    IndexedEntry folder;
    roleFolder = (CalendarFolder)
      registry.invokeService("CalendarService","getTree",user);

    folder = new IndexedEntry(roleFolder.getContent(),roleFolder.getName2(),0,13);

    Enumeration e=roleFolder.children();
    while (e.hasMoreElements()) {
      // Each shared calendar becomes a child with a count of 0; its events are fetched separately
      // by getCalendarEvents or getCalendarDate.
      TreeNode no_children=(SharedCalendar)e.nextElement();
      folder.addChild(new IndexedEntry(no_children.getContent(),
            no_children.getName2(), 0, 14));
    }

    return folder;
  }

  private ContactNode loadContactNode(UserAccount user) throws Exception {
    Contact c=user.getContact(registry);
    return toContactNode(c,1000);
  }

  private IndexedEntry buildContactsTree(UserEntry user) throws Exception {
    IndexedEntry folder;
    TreeNode root = (ContactFolder)registry.invokeService("ContactsService",
                              "getTree", user,new Integer(0));

    // Only the top contacts folder is returned here; its contents are listed later by
    // getContactsFolder.
    folder = new IndexedEntry(root.getContent(),root.getName2(), 0, 10);

    return folder;
  }

  public IndexedEntry login(StringPair authToken) throws Exception {
    IndexedEntry root;
    UserEntry user=toSession(authToken);
    UserAccount u;

    try {
      // Authentication runs before any tree is built, so a failed login builds nothing.
      u=authenticate(user);
    }
    catch (FormattedError fe) {
      // Keeps the service's message and appends a signup hint for the client to show.
      throw new FormattedError(fe.getMessage()+" (signup free at www.webmail.example !)");
    }

    // Children are added in a fixed order: mail, message boards, contacts, calendars, then the
    // contact of the account found by authenticate.
    root = new IndexedEntry(0L,"root",0,1);
    root.addChild(buildMailTree(user));
    root.addChild(buildMessageBoardTree(user));
    root.addChild(buildContactsTree(user));
    root.addChild(buildCalendarTree(user));
    root.addChild(loadContactNode(u));


    registry.getLogger().log(134,"CLDC: user "+authToken.first+" logged in.");

    return root;
  }


  public com.welrelor.freedom.remote.TreeNode getMessageFolder(StringPair authTicket,
                                   long folderId,int page) throws Exception {
    UserEntry user=toSession(authTicket);
    IndexedEntry folder;

    MessageBoardFolder root = (MessageBoardFolder)registry.invokeService("MessageBoardService",
                              "getTree",user);

    TreeNode node = (MessageBoardCollection)root.findById(folderId);
    // An unknown folder id raises ObjectNotFoundException instead of producing an empty folder.
    if (node==null)
      throw new ObjectNotFoundException(folderId);

    folder = new IndexedEntry(node.getContent(),node.getName2(), 0, 0);
    // The "POST NEW MSG" entry comes first, ahead of the page's messages.
    folder.addChild(new IndexedEntry(0L,"POST NEW MSG",0, 9));

    // One entry more than a page is fetched to tell whether another page follows
    MessageBoard msgBoard[] =
      (MessageBoard [])registry.invokeService("MessageBoardService",
                        "getMessagesBlock",
                        user,
                        new Long(folderId),
                        new Integer(PAGE_SIZE*page),
                        new Integer(PAGE_SIZE+1),
                        new Integer(0),
                        new Integer(0));

    // For page 2 the block starts at row 14. Rows 0 to 6 of the result become message entries, and
    // if an eighth row comes back it is not shown but is replaced by a "More..." entry with index
    // 3.
    for (int i=0;i<msgBoard.length;i++) {
      if (i==PAGE_SIZE) {
        IndexedEntry more = new IndexedEntry(folderId,"More...",0, 7);
        more.setIndex(page+1);
        folder.addChild(more);
      }
      else {
        MessageBoard task = msgBoard[i];
        folder.addChild(new FolderEntry( task.getContent(), task.created,
            task.address,task.sender,null,
            task.unread, 8));
      }
    }
    return folder;
  }

  public long postMessage(StringPair authTicket, long folderId, FolderEntry
                            msgNode ) throws Exception {
    UserEntry user=toSession(authTicket);
    MessageBoard msgBoard = new MessageBoard();

    // Client fields map onto the board message as follows: source to body, owner to address,
    // timestamp to created, label3 to sender.
    msgBoard.body=msgNode.source;
    msgBoard.address=msgNode.owner;
    msgBoard.created=msgNode.timestamp;
    msgBoard.sender=msgNode.label3;

    msgBoard = (MessageBoard)registry.invokeService("MessageBoardService",
                      "postMessage", user,
                      new Long(folderId),msgBoard);

    // The id comes from the object the service returns, not from msgNode.
    return msgBoard.getContent();
  }

  public void deleteMessage (StringPair authTicket, long folderId, long messageId)
                              throws Exception {
    UserEntry user=toSession(authTicket);
    // The single id is wrapped in an array because the service call takes a list of message ids.
    registry.invokeService("MessageBoardService","deleteMessages",user,
                            new Long(folderId),new long[]{messageId});
  }

  public String getMessageBoardBody (StringPair authTicket, long folderId,
      long contentId) throws Exception {
    UserEntry user=toSession(authTicket);
    String body = (String)registry.invokeService("MessageBoardService","getMessageBody",user,
                              new Long(folderId),new Long(contentId));

    if (body.length()>MAX_BODY_LENGTH)
      body=body.substring(0,MAX_BODY_LENGTH)+" ...TRUNCATED";

    return body;
  }

  private MailMessage toMailRecord(MessageEntry email, String text) {
    // Builds a draft record from the client message; the text argument is stored in the encoding
    // field.
    MailMessage msg = new MessageStub();

    msg.bccAddresses = email.from;
    msg.ccAddresses = email.to;
    msg.toAddresses = email.cc;
    msg.date = email.sentTime;
    msg.subject = email.subject;
    msg.encoding = text;
    msg.draft=true;

    return msg;
  }

  public com.welrelor.freedom.remote.TreeNode getMailFolder (StringPair authTicket, long folderId,int page)
                                  throws Exception {
    UserEntry user=toSession(authTicket);
    IndexedEntry folder;

    MailFolderNode tree = (MailFolderNode)
      registry.invokeService("MailService","getTree",user);

    TreeNode node = (MailFolder) tree.findById(folderId);
      if (node==null)
        throw new ObjectNotFoundException(folderId);

    folder = new IndexedEntry(node.getContent(),node.getName2(), 0, 0);

    // One entry more than a page is fetched to tell whether another page follows
    MailMessage messages [] = (MailMessage [])registry.invokeService("MailService",
                  "getMailsBlock",user,new Long(folderId),new Integer(PAGE_SIZE*page),new Integer(PAGE_SIZE+1),
                  new Integer(0),new Integer(0));

    // Paging works as in getMessageFolder: at most PAGE_SIZE messages are shown, and an eighth
    // result becomes a "More..." entry for page+1.
    for (int i=0;i<messages.length;i++) {
      if (i==PAGE_SIZE) {
        IndexedEntry more = new IndexedEntry(folderId,"More...",0,3);
        more.setIndex(page+1);
        folder.addChild(more);
      }
      else {
        MailMessage mailmsg = messages[i];
        folder.addChild(new MessageEntry( mailmsg.getContent(), mailmsg.date,
            mailmsg.senderAddress,mailmsg.bccAddresses,
            mailmsg.ccAddresses,mailmsg.toAddresses,
            mailmsg.subject,mailmsg.draft,
            4));
      }
    }
    return folder;
  }

  public String getMessageBody (StringPair authTicket, long contentId) throws Exception {
    UserEntry user=toSession(authTicket);
    String body = (String)registry.invokeService("MailService","getMessageBody"
        ,user,new Long(contentId));
    if (body.length()>MAX_BODY_LENGTH)
      body=body.substring(0,MAX_BODY_LENGTH)+" ...TRUNCATED";

    return body;
  }

  public void deleteEmail(StringPair authTicket, long emailId) throws Exception {
    UserEntry user=toSession(authTicket);
    registry.invokeService("MailService","delete",user,new long[]{emailId});
  }

  public long saveEmail(StringPair authTicket, MessageEntry email, String text) throws Exception {
    UserEntry user=toSession(authTicket);
    MailMessage record=null;

    // A node id of 0 marks a message that was never stored, so it is created in "drafts" through
    // saveNewMail; any other id updates that stored message through saveMail.
    if (email.getNodeId()!=0)
      record = (MailMessage)registry.invokeService("MailService","saveMail",user,new Long(email.getNodeId()),
          toMailRecord(email,text),null);
    else 
      record = (MailMessage)registry.invokeService("MailService","saveNewMail",user,toMailRecord(email,text),"drafts",null);

    return record.getContent();
  }

  public long sendEmail(StringPair authTicket, MessageEntry email,
      String text) throws Exception {

    UserEntry user=toSession(authTicket);
    MailMessage record=null;

    // As in saveEmail, id 0 selects sendNewMail, while a stored message is sent by its id through
    // sendMail.
    if (email.getNodeId()!=0)
      record = (MailMessage)registry.invokeService("MailService","sendMail",user,new Long(email.getNodeId()),
          toMailRecord(email,text),null);
    else
      record = (MailMessage)registry.invokeService("MailService","sendNewMail",user,toMailRecord(email,text),new Long(0L),null);

    return record.getContent();
  }

  /* transforms the Calendar server structure to CLDC friendly format*/
  private IndexedEntry toCalendarFolder(VersionedItem entries[]) throws Exception {
    IndexedEntry folder;

    // A missing or empty result yields null rather than an empty folder.
    if (entries==null || entries.length==0)
      return null;

    folder = new IndexedEntry(entries[0].getContent(),"", 0, 14);

    // Only the first returned item's events are converted, each into a dated entry; any further
    // items in the array are ignored.
    for (Enumeration e=entries[0].children();e.hasMoreElements();) {
      CalendarEvent entry=(CalendarEvent)e.nextElement();
      folder.addChild(new DatedEntry(entry.getContent(),entry.startTime,
        entry.endTime,entry.title,entry.description,entry.location, 15));
    }
    return folder;
  }

  public IndexedEntry getCalendarEvents(StringPair authTicket, long folderId, long from, int days) throws Exception {
    UserEntry user=toSession(authTicket);

    // Requests events of this single calendar starting at from and covering the given number of
    // days.
    VersionedItem entries[] = (VersionedItem [])registry.invokeService("CalendarService","getFirstsEvents",
        user,new long[]{folderId},new Long(from),new Integer(days));

    return toCalendarFolder(entries);
  }

  public IndexedEntry getCalendarDate(StringPair authTicket, long folderId, long date) throws Exception {
    UserEntry user=toSession(authTicket);
    // The window is one day long: date plus 24*60*60000 = 86,400,000 milliseconds.
    VersionedItem entries[] = (VersionedItem [])registry.invokeService("CalendarService","getEvents",
        user,new long[]{folderId},new Long(date),new Long(date+(24L*60*60000)));
    return toCalendarFolder(entries);
  }

  public long saveCalendarEvent (StringPair authTicket, long folderId, DatedEntry event) throws Exception {
    UserEntry user=toSession(authTicket);

    CalendarEvent newEvent = new CalendarEvent(event.title);
    // Client fields map as follows: owner to description, createdAt to start, modifiedAt to end;
    // the client's node id is copied onto the event.
    newEvent.description=event.owner;
    newEvent.location=event.location;
    newEvent.startTime=event.createdAt;
    newEvent.endTime=event.modifiedAt;
    newEvent.setNodeId(event.getNodeId());

    newEvent = (CalendarEvent)registry.invokeService("CalendarService",
        "saveEvent",user,new Long(folderId),newEvent);

    return newEvent.getContent();
  }

  public void deleteCalendarEvent (StringPair authTicket, long folderId, long contentId) throws Exception {
    UserEntry user=toSession(authTicket);
    registry.invokeService("CalendarService","deleteEvent",user,new Long(folderId),
        new Long(contentId));
  }

  /* Selection sort by name, ignoring case */
  private Object[] sortByName(Object[] children) {
    // Selection sort in place: each pass finds the smallest remaining name, ignoring case, and
    // swaps it forward, so bob, Alice, carl becomes Alice, bob, carl; the same array is returned.
    for (int i=0;i<children.length;i++) {
      int smallest=i;
      for (int j=i;j<children.length;j++) {
        TreeNode n1=(TreeNode)children[smallest];
        TreeNode n2=(TreeNode)children[j];
        String s1=n1.resolveName(null);
        String s2=n2.resolveName(null);
        if (s1.compareToIgnoreCase(s2)>0)
          smallest=j;
      }
      if (smallest!=i) {
        Object temp=children[i];
        children[i]=children[smallest];
        children[smallest]=temp;
      }
    }
    return children;
  }

  /* Converts a contact to its CLDC friendly format. */
  private ContactNode toContactNode(Contact contact,int type) {
    // The attribute keys used here must match those written by toContactRecord so that a contact
    // converts the same way in both directions.
    return new ContactNode(contact.getContent(),contact.getName2(),
        contact.getAttribute("first"),
        contact.getAttribute("middle"),
        contact.getAttribute("last"),
        contact.getAttribute("email"),
        contact.getAttribute("wphone"),
        contact.getAttribute("fax"),
        contact.getAttribute("mobile"),
        type);
  }

  private Contact toContactRecord(ContactNode contact) {
    Contact copy= new Contact();

    copy.setAttribute("first",contact.firstName);
    copy.setAttribute("middle",contact.middleName);
    copy.setAttribute("last",contact.lastName);
    copy.setAttribute("email",contact.email);
    copy.setAttribute("wphone",contact.workPhone);
    copy.setAttribute("mobile",contact.mobilePhone);
    copy.setAttribute("fax",contact.fax);
    copy.setNodeId(contact.getNodeId());

    return copy;
  }

  public IndexedEntry getContactsFolder(StringPair authTicket,long folderId,int page) throws Exception {
    // Unlike the other methods, this one resolves the full account, because the contacts tree is
    // read from its "contacts" property rather than through a service call.
    UserAccount user = authenticate(toSession(authTicket));
    ContactsFolder contacts=(ContactsFolder)((ContactsFolder)
            user.getProperty("contacts")).getById(folderId);

    if (contacts==null)
      throw new ObjectNotFoundException(folderId);

    IndexedEntry folder = new IndexedEntry(contacts.getId(), contacts.getName6(),0, 10);
    // The "NEW CONTACT" entry comes first, ahead of the listing.
    folder.addChild(new IndexedEntry(0L,"NEW CONTACT",0, 12));

    IndexedEntry contactEntry=null;
    TreeNode contactNode = contacts.createViewTree(user, registry, 1);

    Vector vector=new Vector();
    for (Enumeration e=contactNode.children();e.hasMoreElements();)
      vector.addElement(e.nextElement());
    // All children are collected and sorted by name before paging, so each page is a slice of the
    // sorted list.
    Object children[]=vector.toArray();
    children=sortByName(children);
    for (int i=0;i<children.length;i++) {
      // Only indices from PAGE_SIZE*page onward are shown; for page 1, items 7 to 13 are added,
      // and reaching item 14 adds a "More..." entry with index 2 and ends the loop.
      if (i>=PAGE_SIZE*page) {
        if (i>=(PAGE_SIZE*(page+1))) {
          contactEntry = new IndexedEntry(folderId,"More...",0,10);
          contactEntry.setIndex(page+1);
          folder.addChild(contactEntry);
          break;
        }
        TreeNode contact=(TreeNode)children[i];
        if (contact instanceof Contact)
          folder.addChild(toContactNode((Contact)contact,11));
        else {
          String name="["+contact.getName2()+"]";
          contactEntry=new IndexedEntry(contact.getContent(),name,0,10);
          folder.addChild(contactEntry);
        }
      }
    }
    return folder;
  }

  public long saveContact(StringPair authTicket,long folderId[],ContactNode cldcRecord) throws Exception {
    UserEntry user=toSession(authTicket);
    Contact record = toContactRecord(cldcRecord);

    // Updates an existing contact; toContactRecord has already copied the client's node id onto
    // the record.
    record=(Contact)registry.invokeService("ContactsService",
                        "saveContact",user,record,folderId);

    return record.getContent();
  }

  public long createContact(StringPair authTicket,long folderId[],ContactNode cldcRecord) throws Exception {
    UserEntry user=toSession(authTicket);
    Contact record = toContactRecord(cldcRecord);

    // Inserts a new record into the given folders; the id comes from the record the service
    // returns.
    record=(Contact)registry.invokeService("ContactsService",
        "insertContact",user,folderId,record);

    return record.getContent();
  }

  public void deleteContact(StringPair authTicket, long folderId[], long contactId) throws Exception {
    UserEntry user=toSession(authTicket);
    registry.invokeService("ContactsService","delete",user,folderId,new long[]{contactId});
  }

  public void init(ServerContext ctx) throws Exception {
    registry=ctx;
    // Publishes this object in the server context under the "CLDCMain" option.
    ctx.setOption("CLDCMain",this);
  }
}
