/*
 * Handles presence and roster traffic for connected users, using the singleton XmppService for its
 * roster store (online sessions) and its user provider (stored rosters). dispatchPresence checks
 * that a named destination user exists, then calls subscribe or unsubscribe by packet type. Both
 * store the packet's name, description and address children in the connection's SessionInfo and
 * pass the packet to forwardToContacts, which sends it to one online user or, when no destination
 * session is found, to every contact through notifyContact. route and buildRosterRequest answer
 * with the user's roster, and broadcastRoster sends the caller the stored presence of each online
 * contact. Loops stop early whenever Connection2.flag is non-zero.
 */
package com.welrelor.freedom.server;

import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.WrappedException2;

import java.util.Iterator;

public class PresenceRouter
{
   private String username;
   private String domain;
   
   public PresenceRouter(String user, String domain)
   {
      this.username=user;
      this.domain=domain;
   }
   /**
    * Element and attribute names used below, decoded once when the class loads; each index is
    * fixed by the calls that use it, so reordering entries changes which name each call sends.
    */
   private static String[] strings = new String[] {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
   };

   /**
    * Answers with the roster of the packet's user, passing the connection's resource as the domain
    * argument; the reply takes the request's connection context before it is attached to it.
    */
   public void route(Message2 packet) throws StatusException
   {
      Message2 response = buildRosterRequest(
         packet.getContext().getUserSession().getUsername(),
         packet.getContext().getResource());

      response.setContext(packet.getContext());
      response.attachToContext();
   }
   
   
   /**
    * Records an available presence: the connection's SessionInfo is enabled and takes the name,
    * description and address children, which broadcastRoster later copies back under the same
    * names. When the address child is present it is also parsed as the connection priority, so a
    * non-numeric value raises NumberFormatException after the SessionInfo fields are already set
    * and before forwarding.
    */
   private void subscribe(Message2 presence) throws StatusException
   {
      Connection2 connection = presence.getContext();
      SessionInfo info       = connection.getPacketQueue();
      
      info.setEnabled(true);
      info.setName(presence.getChildText(strings[2]));
      info.setDescription(presence.getChildText(strings[1]));
      
      String key = presence.getChildText(strings[0]);
      info.setAddress(key);
      if (key != null)
         connection.setPriority(
            Integer.parseInt(key));
      
      forwardToContacts(presence);
   }   
   
   /**
    * Same steps as subscribe except that the SessionInfo is disabled, so broadcastRoster skips
    * this session afterwards.
    */
   private void unsubscribe(Message2 presence) throws StatusException
   {
      Connection2 connection = presence.getContext();
      SessionInfo info       = connection.getPacketQueue();
      
      info.setEnabled(false);
      info.setName(presence.getChildText(strings[2]));
      info.setDescription(presence.getChildText(strings[1]));
      
      String key = presence.getChildText(strings[0]);
      info.setAddress(key);
      if (key != null)
         connection.setPriority(
            Integer.parseInt(key));

      forwardToContacts(presence);
   }   
   
   /**
    * Rejects with status 406 a packet whose destination names a user that rosterStore does not
    * hold; a destination that parses with no node is not checked. A null type or strings[12] is
    * handled as subscribe, strings[13] as unsubscribe, and any other type is ignored.
    */
   public void dispatchPresence(Message2 packet) throws StatusException
   {
      String to = packet.getPrimary();
      
      if (to != null)
      {
         Jid addr = new Jid(to);
         String username = addr.getNode();
         String domain = addr.getDomain();
         
         if (username != null)
         {
            boolean has = XmppService.getInstance().rosterStore.hasUser(username,domain);
            if (!has)
            {
               throw new StatusException(
                  406, 
                  strings[14],
                  true);

            }
         }
      }
      
      String type = packet.getSecondary();
      if (type == null || type.equals(strings[12]))
      {
         subscribe(packet);
         // With flag zero a subscribe ends here; otherwise the type is also tested for
         // unsubscribe.
         if (Connection2.flag == 0)
            return;
      }
      if (type.equals(strings[13]))
         unsubscribe(packet);
   }   
   
   /**
    * Stamps the packet with the sender connection's target, then looks up the destination's online
    * session; a destination whose parsed domain is null is looked up in the connection's resource
    * instead. With no destination, no node, or no online session found, the packet goes to all the
    * sender's contacts.
    */
   void forwardToContacts(Message2 packet)
      throws StatusException
   {
      packet.setExtra(
         packet.getContext().getTarget().toString());

      UserSession dst = null;
      String dstnode = null,dstdomain = null;
      XmppService service = XmppService.getInstance();
      String to = packet.getPrimary();
      if (to != null){
      Jid addr = new Jid(to);
         dstnode = addr.node;
         dstdomain = addr.domain;
         if (dstnode != null)
         {
            if (dstdomain == null)
               dstdomain =
                  packet.getContext().getResource();
            
            dst = service.rosterStore.findUser(dstnode,dstdomain);
         }
      }
      if (dst != null)
         dst.sendPacket(packet);
      else 
         notifyContact(packet.getContext().getUserSession(), packet);
   }
   
   /**
    * Sends the same presence object to each entry of the sender's roster iterator, in roster
    * order.
    */
   public void notifyContact(UserSession src, Message2 presence)
      throws StatusException
   {
      for (final Iterator it=rosterIterator(src);
           it.hasNext();)
      {
         ((UserSession) it.next()).sendPacket(presence);
         if (Connection2.flag != 0)
            break;
      }
   }

   /**
    * Builds the roster reply: one item child per stored roster entry, carrying the contact's
    * user@domain address, full name, a fixed attribute value and a group child. A null roster from
    * the provider counts as empty, and provider failures are rethrown wrapped in
    * WrappedException2.
    */
   public Message2 buildRosterRequest(String username, String domain)
   {
      Message2 query = new Message2(strings[4]);
      query.setAttribute(strings[11],strings[9]);

      Iterator it=null;
      try
      {
         it = XmppService.getInstance().connection.getRoster(
            username,domain);
         if (it == null)
            it = EmptyIterator.getInstance();
      }
      catch (Exception e) 
      { throw new WrappedException2(e); }

      while (it.hasNext())
      {
         XMPPRosterItem contact=(XMPPRosterItem) it.next();
         // the requesting user itself is left out
         if (!contact.getUsername().equalsIgnoreCase(username)||!contact.getDomainname().equalsIgnoreCase(domain))
         {
            // The skip test ignores case on both parts, so an entry alice@X is left out of a
            // request by alice@x.
            Message2 item =
               new Message2(strings[6]);
            item.setAttribute(strings[10],contact.getUsername() + '@' + contact.getDomainname());
            item.setAttribute(strings[8],contact.getFullName() );
            item.setAttribute(strings[5],strings[7] );
            
            contact.getGroup();
            Message2 grpnode = new Message2(strings[3],contact.getGroup());
            // Parent links are set child first: the group node joins the item, then the item joins
            // the query.
            grpnode.setParent(item);
            item.setParent(query);
         }
         if (Connection2.flag != 0)
            break;
      }
      
      return query;
   }
   

   /**
    * Wraps the sender's stored roster so each entry comes out as the contact's online UserSession;
    * a provider failure is logged with code 15 and reported as status 500.
    */
   public Iterator rosterIterator(UserSession sender)
      throws StatusException
   {
      Iterator it=null;
      String node = sender.getUsername();
      String domain = sender.getDomain();
      try
      { it = XmppService.getInstance().connection.getRoster(node,domain); }
      catch (Exception e)
      {
         AbstractLogger.getInstance().logErrorAt(15,e);
         throw new StatusException(500);
      }
      return new RosterIterator(it,node,domain);
   }
   
   
   /**
    * Maps roster entries to online sessions from rosterStore; the roster owner and contacts with
    * no online session become null. Unlike buildRosterRequest, the owner comparison here is
    * case-sensitive.
    */
   class RosterIterator extends FlatteningIterator
   {
      String node, domain;
      
      RosterIterator(Iterator it, String node, String domain)
      {
         super(it);
         this.node   = node;
         this.domain = domain;
      }

      @Override
      protected Object transform(Object item)
      {
         XMPPRosterItem entry = (XMPPRosterItem) item;
         UserSession session = null;
         String username = entry.getUsername();
         String domainname = entry.getDomainname();
         if (!username.equals(node)
            || !domainname.equals(domain))
         {
            XmppService service = XmppService.getInstance();
            session = service.rosterStore.findUser(username,domainname);
         }
         return session;      // may be null
      }
   }

   /**
    * Sends the caller one notification per enabled contact, rebuilt from that contact's
    * SessionInfo: the contact's target as extra, plus the description, name and address children
    * only when they are stored. Each notification is attached to the caller's context, not the
    * contact's.
    */
   public void broadcastRoster(Connection2 context)
      throws StatusException
   {
      for (final Iterator it=rosterIterator(context.getUserSession());
           it.hasNext();)
      {
         UserSession user = (UserSession) it.next();
         SessionInfo sess = user
            .getActiveSession().getPacketQueue();

         if (sess.isEnabled())
         {
            Message2 notify = new Message2(strings[15]);
            notify.setExtra(user.getActiveSession().getTarget().toString());
            if (sess.getDescription() != null)
               new Message2(
                  strings[1],
                  sess.getDescription())
                  .setParent(notify);
            if (sess.getName() != null)
               new Message2(
                  strings[2],
                  sess.getName())
                  .setParent(notify);
            if (sess.getAddress() != null)
               new Message2(
                  strings[0],
                  sess.getAddress())
                  .setParent(notify);
            notify.setContext(context);
            notify.attachToContext();
         }
         
         if (Connection2.flag != 0)
            break;
      }
   }
   
   private static char[] toXorChars(String s)
   {
      char[] arr = s.toCharArray();
      if (arr.length < 2)
         arr[0] ^= 74;
      return arr;
   }

   /**
    * XORs each char with a mask chosen by its position modulo 5 (89, 101, 3, 37, 74, then
    * repeating), overwriting the given array, and returns the interned result. Example: the char
    * at index 7 uses 7 % 5 = 2, so mask 3.
    */
   private static String decodeString(char[] xor)
   {
      for (int i = 0; i < xor.length; i++)
      {
         int mask;
         switch (i % 5)
         {
            case 0:
               mask = 89;
               break;
            case 1:
               mask = 101;
               break;
            case 2:
               mask = 3;
               break;
            case 3:
               mask = 37;
               break;
            default:
               mask = 74;
         }
         xor[i] = (char) (xor[i] ^ mask);
      }
      return new String(xor).intern();
   }
   
   
}
