/*
 * Wraps an iterator of stored folder paths for listFolders, turning each element into its
 * client-side name through the owner's encodePath with a fixed user root.
 */
package com.welrelor.mail.imap;

import com.welrelor.util.FlatteningIterator;

import java.util.Iterator;

 class PathEncodingIterator extends FlatteningIterator {

     final ImapFolderManager owner;

     final String root;

     PathEncodingIterator(ImapFolderManager imapfoldermanager, Iterator iterator, String s) {
         super(iterator);
         owner = imapfoldermanager;
         root = s;
     }

     @Override
     protected Object transform(Object obj) {
         return owner.encodePath(root, (String) obj);
     }
}
