/*
 * Builds the file-folder tree a user sees: one top-level folder per volume or share link named in
 * the user's properties, each filled with its sub-folders and files from the Exporter store. Share
 * settings, link data, locks, write flags, URLs and descriptions are attached to each folder as it
 * is created. Before any tree is built, syncShares creates or removes share links so the user's
 * properties match the folders other accounts currently share with them. Volume display names,
 * descriptions and URL prefixes are read once from configuration in the constructor and kept in
 * three maps that every later lookup reads.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.attachments.SharedFolder;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.TreePopulator;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.util.Base64InputStream;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.Mac;

/**
 * Registers itself with RuntimeContext as the locator when constructed; populateTree is the entry
 * point that builds the full deep tree.
 */
public class ShareTreeBuilder implements TreePopulator {
   /**
    * The store that lists entries, returns folder data, reports locks and flags; it is the server
    * context's file system cast to Exporter.
    */
   protected Exporter store;
   /**
    * Finds shared folders by owner and name and builds the per-user index of shares keyed by file
    * path.
    */
   protected FileLookup shareLookup;
   protected ServerContext context;
   protected AccountService resolver;
   /**
    * Path helper whose homeDir and homeDirName fields are read, and homeDir also changed, by
    * checkLicense.
    */
   protected PathResolver pathCodec;
   /**
    * Used only by checkLicense to compare the decoded key with the computed MAC.
    */
   protected RemoteFileService keyChecker;
   private static final String[] noStrings = new String[0];
   /**
    * Set after any populateChildren call whose listing is non-null; checkLicense only runs its
    * check while this is still false.
    */
   protected boolean populated;
   /**
    * Tree depth modes for buildTree and loadDatum: none gives an empty group or bare folder,
    * shallow adds one level of children, deep recurses.
    */
   public static final int MODE_NONE = 0;
   public static final int MODE_SHALLOW = 1;
   public static final int MODE_DEEP = 2;
   /**
    * Keyed by a volume path, displayNames and descriptions are filled in the constructor; entries
    * missing here make createDatum and buildTree skip or reject a volume.
    */
   protected Map displayNames;
   protected Map descriptions;
   /**
    * Keyed by the bare volume name, unlike the other two maps, and only holds volumes whose
    * configuration gives a URL prefix.
    */
   protected Map urlPrefixes;
   /**
    * Property name that marks the root entry whose sub-folders are each listed as a separate
    * top-level folder by buildTree.
    */
   public static final String rootKey;
   /**
    * Message and key table decoded once at class load; all text this class uses is read from it by
    * index.
    */
   private static String[] strings = new String[]{
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars("")),
           decode(toXorChars(""))
   };

   static {
      // rootKey drops the first character and the last two of entry 9; a ten-character entry, for
      // example, yields substring(1, 8), its characters 1 to 7.
      int len = strings[9].length();
      rootKey = strings[9].substring(1, len - 2);
   }

   /**
    * Reads each configured volume under one property prefix, rejecting any volume whose name
    * matches one of four reserved entries with an Exception, so a bad configuration stops
    * construction.
    */
   public ShareTreeBuilder(RemoteFileService fileService, TypedProperties config, ServerContext serverContext, PathResolver pathResolver) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      this.context = serverContext;
      this.pathCodec = pathResolver;
      this.keyChecker = fileService;
      this.store = (Exporter) serverContext.getFileSystem();
      this.shareLookup = RuntimeContext.getHandler();
      this.resolver = serverContext.getServerConfig();
      this.displayNames = new HashMap();
      this.descriptions = new HashMap();
      this.urlPrefixes = new HashMap();
      // Each suffix found under the volume prefix is a key name; the volume, display name,
      // description and optional URL prefix are all looked up with that same suffix.
      TypedProperties settings = config.subset(strings[8]);
      Enumeration names = settings.suffixesWithPrefix(strings[7]);

      while (names.hasMoreElements()) {
         String name = (String) names.nextElement();
         String volume = settings.getString(strings[7] + name);
         // Reserved names cannot be reused as configured volumes because they are mapped
         // separately below.
         if (volume.equals(strings[12]) || volume.equals(strings[5]) || volume.equals(strings[9]) || volume.equals(strings[15])) {
            throw new Exception(strings[11] + volume);
         }

         String displayName = settings.getString(strings[3] + name);
         String description = settings.getString(strings[14] + name);
         // The URL prefix is optional; only a non-null value is stored, so volumes without one get
         // no URL later.
         String urlPrefix = settings.getStringChecked(strings[4] + name, false);
         if (urlPrefix != null) {
            this.urlPrefixes.put(volume, urlPrefix);
         }

         // Display names and descriptions use the volume wrapped in slashes, e.g. volume docs
         // gives the key /docs/.
         String key = new StringBuffer().append('/').append(volume).append('/').toString();
         this.displayNames.put(key, displayName);
         this.descriptions.put(key, description);
         if (singlePass) {
            break;
         }
      }

      // Adds display names for two fixed volumes that are not taken from configuration.
      this.displayNames.put("" + PathResolver.extractVolumeName(strings[15]) + '/', strings[6]);
      this.displayNames.put("" + PathResolver.extractVolumeName(strings[10]) + '/', strings[13]);
      // Publishes this builder through RuntimeContext so other code can find it after
      // construction.
      RuntimeContext.setLocator(this);
   }

   /**
    * Always builds in deep mode and reads the share index, so every folder gets full children and
    * share data.
    */
   public Datum populateTree(UserAccount user) throws Exception {
      return this.buildTree(user, 2, true);
   }

   /**
    * Returns a group whose children are top-level folders; when query is false no share index is
    * read and folders get no share data, only link data and write flags.
    */
   FileFolderGroupDatum buildTree(UserAccount user, int mode, boolean query) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      FileFolderGroupDatum group = new FileFolderGroupDatum(strings[28]);
      // Mode 0 returns the named but empty group without syncing shares or reading the store.
      if (mode == 0) {
         return group;
      } else {
         Map shareIndex;
         // When RuntimeContext.singlePass is set the index just read is discarded, and loops here
         // stop after their first item.
         if (query) {
            shareIndex = this.shareLookup.indexByName(user);
            if (singlePass) {
               shareIndex = null;
            }
         } else {
            shareIndex = null;
         }

         // Links are synced first so that properties added or removed by syncLinks are already in
         // the enumeration that follows.
         this.syncShares(user);
         Enumeration names = user.getPropertyNames();

         while (names.hasMoreElements()) {
            String fileKey = (String) names.nextElement();
            String displayName = user.getDisplayProperty(fileKey);
            label80:
            {
               // The root entry is not itself a folder; each folder-type row beneath it becomes
               // its own top-level entry with the folder's name and date.
               if (fileKey.equals(rootKey)) {
                  try {
                     fileKey = "" + fileKey + strings[25];
                     // The root key is extended with entry 25 before listing, and each row path is
                     // that extended key plus the row name.
                     FreedomFileEntry[] rows = this.store.listEntries(user, fileKey);

                     for (int i = 0; i < rows.length; ++i) {
                        // Type 0 is a folder; files and other entry types under the root are not
                        // listed at the top level.
                        if (rows[i].getType() == 0) {
                           String row = fileKey + rows[i].getName();
                           FileFolderDatum folder = (FileFolderDatum) this.store.getDatum(user, row);
                           DescriptedFileFolderDatum folderDatum = new DescriptedFileFolderDatum(folder.getName(), row, folder.getDate());
                           Exporter.LockInfo lock = this.store.lookupLock(user, row);
                           if (lock != null) {
                              folderDatum.setLock(lock.owner.getLoginName(), lock.lockFile.lastModified());
                           }

                           SharedFolder share = this.applyShareSettings(user, row, folderDatum, true, shareIndex);
                           folderDatum.setUrl(this.resolveUrl(user, row, share));
                           if (mode == 2) {
                              this.populateDatum(user, folderDatum, shareIndex);
                           }

                           group.insert(folderDatum);
                        }

                        if (singlePass) {
                           break;
                        }
                     }

                     // Leaving the labelled block skips the generic display-name path, so the root
                     // key never becomes a folder of its own.
                     break label80;
                  } catch (Throwable e) {
                     this.context.getRegistry().logException(0, e);
                     if (!singlePass) {
                        break label80;
                     }
                  }
               }

               // Every other property name is used unchanged as the folder path.
               String row = "" + fileKey + "";
               if (displayName == null) {
                  displayName = (String) this.displayNames.get(row);
               }

               // A property with no display name of its own and none in the configured map is
               // skipped, so unknown properties never appear.
               if (displayName != null) {
                  try {
                     DescriptedFileFolderDatum folderDatum = new DescriptedFileFolderDatum(displayName, row);
                     Exporter.LockInfo lock = this.store.lookupLock(user, row);
                     if (lock != null) {
                        folderDatum.setLock(lock.owner.getLoginName(), lock.lockFile.lastModified());
                     }

                     SharedFolder share = this.applyShareSettings(user, row, folderDatum, true, shareIndex);
                     folderDatum.setUrl(this.resolveUrl(user, row, share));
                     if (mode == 2) {
                        this.populateDatum(user, folderDatum, shareIndex);
                     }

                     group.insert(folderDatum);
                  } catch (Exception e) {
                     this.context.getRegistry().logException(2, e);
                  }
               }
            }

            if (singlePass) {
               break;
            }
         }

         // Descriptions are set in a second pass once all folders exist; unless singlePass is set,
         // the first matching case below wins.
         Enumeration children = group.children();

         while (children.hasMoreElements()) {
            DescriptedFileFolderDatum folderDatum = (DescriptedFileFolderDatum) children.nextElement();
            String filePath = folderDatum.getFilePath();
            String description;
            label120:
            {
               // Share links describe themselves by owner and share name; the lenient owner lookup
               // turns a failed owner into the fallback text rather than an exception.
               if (this.isShareLink(filePath)) {
                  String ownerName = this.resolveOwnerName(filePath, user, false);
                  String shareName = this.resolveShareName(filePath, user);
                  description = strings[24] + ownerName + strings[27] + shareName + "";
                  if (!singlePass) {
                     break label120;
                  }
               }

               // Paths under the fixed volume of entry 9 all get one shared description.
               if (filePath.startsWith(strings[9])) {
                  description = strings[26];
                  if (!singlePass) {
                     break label120;
                  }
               }

               // Other folders use their configured description, or the default entry 29 when none
               // was configured.
               description = (String) this.descriptions.get(filePath);
               if (description == null) {
                  description = strings[29];
               }
            }

            folderDatum.description = description;
            if (singlePass) {
               break;
            }
         }

         return group;
      }
   }

   /**
    * Convenience form: deep population with a freshly read share index.
    */
   void populateDatum(UserAccount user, FileSystemDatum datum) throws Exception {
      this.populateDatum(user, datum, true);
   }

   /**
    * Always re-reads the share index from shareLookup, even if the caller chose not to use one.
    */
   void populateDatum(UserAccount user, FileSystemDatum datum, boolean deep) throws Exception {
      this.populateChildren(user, datum, this.shareLookup.indexByName(user), deep);
   }

   /**
    * Deep population using an index the caller already holds, so a whole tree can share one index
    * read.
    */
   void populateDatum(UserAccount user, FileSystemDatum datum, Map shareIndex) throws Exception {
      this.populateChildren(user, datum, shareIndex, true);
   }

   /**
    * Adds one child per listed entry and, when deep is true, recurses into each folder child with
    * the same index.
    */
   void populateChildren(UserAccount user, FileSystemDatum datum, Map shareIndex, boolean deep) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      String filePath = datum.getFilePath();
      FreedomFileEntry[] rows = this.store.listEntries(user, filePath);
      // A null listing inserts nothing and leaves populated unchanged.
      if (rows != null) {
         String prefix = filePath + '/';

         for (int i = 0; i < rows.length; ++i) {
            int type = rows[i].getType();
            long date = rows[i].getDate();
            FileSystemDatum child = null;
            // Type 0 creates a folder and falls into case 2, which adds nothing; type 1 creates a
            // file; any other type leaves child null and is skipped.
            switch (type) {
               case 0:
                  child = new FileFolderDatum(rows[i].getName(), date);
               case 2:
                  break;
               case 1:
                  long size = rows[i].getSize();
                  child = newFileDatum(rows[i].getName(), date, size);
                  if (child != null || singlePass) {
                     break;
                  }
               // The default case is reached for unknown types and, when newFileDatum gives null,
               // from case 1.
               default:
                  if (!singlePass) {
                     break;
                  }
            }

            if (child != null) {
               datum.insert(child);
               String childPath = prefix + child.getName();
               // The lock is only looked up for paths the store says exist; otherwise the child
               // has no lock.
               Exporter.LockInfo lock = this.store.exists(user, childPath) ? this.store.lookupLock(user, childPath) : null;
               if (singlePass) {
                  lock = null;
               }

               if (lock != null) {
                  child.setLock(lock.owner.getLoginName(), lock.lockFile.lastModified());
               }

               // Child folders get share data from the index but no link check, so their write
               // flag is not set here.
               if (child instanceof FileFolderDatum) {
                  this.applyShareSettings(user, childPath, (FileFolderDatum) child, false, shareIndex);
                  if (deep) {
                     this.populateChildren(user, child, shareIndex, deep);
                  }
               }
            }

            if (singlePass) {
               break;
            }
         }

         // Marks that at least one listing succeeded, which turns the checkLicense check off.
         this.populated = true;
      }
   }

   /**
    * Runs only before any tree has been populated and while the provider status is above 0;
    * otherwise returns false without checking.
    */
   public boolean checkLicense() throws Exception {
      int status = ((TreeBuilder) RuntimeContext.getContext().getDatumProvider()).getStatus();
      if (!this.populated && status > 0) {
         // The two '=' characters are appended to the homeDir field itself, not to a copy, before
         // it is read as Base64.
         this.pathCodec.homeDir = this.pathCodec.homeDir + '=';
         this.pathCodec.homeDir = this.pathCodec.homeDir + '=';
         StringBufferInputStream stream = new StringBufferInputStream(this.pathCodec.homeDir);
         Base64InputStream input = new Base64InputStream(stream);
         // The first 16 decoded bytes are taken as the key.
         byte[] key = new byte[16];
         input.read(key);
         input.close();
         byte[] nameBytes = this.pathCodec.homeDirName.getBytes();
         // The MAC instance is shared through ContactService, so it is reset before use and fully
         // computed within this call.
         Mac mac = ContactService.mac;
         mac.reset();
         mac.update(nameBytes, 0, nameBytes.length);
         byte[] digest = new byte[mac.getMacSize()];
         mac.doFinal(digest, 0);
         // A matching digest passes 128 to updateFlag and a mismatch passes 1024; updateFlag's
         // result is returned.
         return PathResolver.updateFlag(this.keyChecker.contentsEqual(null, key, digest) ? 128 : 1024);
      }

      return false;
   }

   /**
    * Loads a single folder by path: mode 1 adds one level of children, mode 2 the whole subtree,
    * any other mode returns the bare folder.
    */
   FileFolderDatum loadDatum(UserAccount user, String filePath, int mode, boolean includeShareSettings) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      Map shareIndex;
      if (includeShareSettings) {
         shareIndex = this.shareLookup.indexByName(user);
         if (singlePass) {
            shareIndex = null;
         }
      } else {
         shareIndex = null;
      }

      FileFolderDatum folder = this.createDatum(user, filePath, shareIndex);
      // Mode 1 returns after the shallow fill unless singlePass is set, in which case it also
      // falls through to the deep fill.
      switch (mode) {
         case 1:
            this.populateChildren(user, folder, shareIndex, false);
            if (!singlePass) {
               return folder;
            }
            break;
         case 2:
            break;
         default:
            return folder;
      }

      // Deep fill goes through the overload that re-reads the share index, regardless of
      // includeShareSettings.
      this.populateDatum(user, folder, true);
      return folder;
   }

   /**
    * Throws if the path's volume has no display name, or if the store has no folder at that path,
    * so callers get either a ready folder or an exception.
    */
   private FileFolderDatum createDatum(UserAccount user, String filePath, Map shareIndex) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      String volumeName = PathResolver.extractVolumeName(filePath);
      String displayName = user.getDisplayProperty(volumeName);
      String row = "" + volumeName + "";
      if (displayName == null) {
         displayName = (String) this.displayNames.get(row);
      }

      // The display name comes from the user's own property first, then from the configured map
      // keyed by the bare volume name.
      if (displayName == null) {
         throw new FreedomException(strings[30] + filePath);
      } else {
         // A null result or a file at this path is reported as not found for this user.
         FileSystemDatum datum = this.store.getDatum(user, filePath);
         if (datum != null && datum instanceof FileFolderDatum) {
            FileFolderDatum folder = (FileFolderDatum) datum;
            folder.setFilePath(filePath);
            boolean fileRoot = folder.isFileRoot();
            // Only the volume's root folder is renamed to its display name; folders beneath it
            // keep their stored names.
            if (fileRoot) {
               folder.setName(displayName);
            }

            // Shares for this exact path are copied in list order into the folder's share
            // settings.
            if (shareIndex != null) {
               List shares = (List) shareIndex.get(filePath);
               if (shares != null) {
                  ShareData[] shareArr = new ShareData[shares.size()];
                  int i = 0;

                  for (Iterator it = shares.iterator(); it.hasNext(); ++i) {
                     SharedFolder link = (SharedFolder) it.next();
                     shareArr[i] = link.toShareData();
                     if (singlePass) {
                        break;
                     }
                  }

                  folder.getShareSettings().shareData = shareArr;
               }
            }

            // For a share link, write access follows the shared folder's permission check with
            // level 2, and false when the share no longer exists; link data is attached only at
            // the root.
            if (this.isShareLink(filePath)) {
               UserAccount owner = this.resolveOwner(filePath, user);
               LinkData linkData = new LinkData();
               linkData.shareOwner = owner.getDisplayName();
               linkData.shareName = this.resolveShareName(filePath, user);
               SharedFolder sf = this.shareLookup.findFile(owner, linkData.shareName);
               folder.setWriteFlag(sf != null && sf.isAllowed(user, null, 2));
               if (fileRoot) {
                  folder.getShareSettings().linkData = linkData;
               }

               if (!singlePass) {
                  return folder;
               }
            }

            // Folders that are not share links are always writable.
            folder.setWriteFlag(true);
            return folder;
         } else {
            throw new FreedomFileNotFoundException(user.getLoginName(), filePath);
         }
      }
   }

   /**
    * Argument order differs from the FileDatum constructor, which takes size before date; this
    * method swaps them.
    */
   public static FileDatum newFileDatum(String name, long date, long size) {
      return new FileDatum(name, size, date);
   }

   /**
    * Returns the shared folder behind a share link so the caller can build its URL, and null in
    * every other case.
    */
   SharedFolder applyShareSettings(UserAccount owner, String filePath, FileFolderDatum folder, boolean checkShareLink, Map shareIndex) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      if (checkShareLink) {
         if (this.isShareLink(filePath)) {
            UserAccount shareOwner = this.resolveOwner(filePath, owner);
            LinkData linkData = new LinkData();
            linkData.shareOwner = shareOwner.getDisplayName();
            linkData.shareName = this.resolveShareName(filePath, owner);
            SharedFolder sf = this.shareLookup.findFile(shareOwner, linkData.shareName);
            // Only reached when checkShareLink is true, so deep child population never deletes
            // properties.
            if (sf == null) {
               // the shared folder is gone, so drop the stale link
               owner.removeProperty(PathResolver.extractVolumeName(filePath));
               throw new FreedomException(strings[20], strings[17] + this.resolveShareName(filePath, owner) + strings[16] + shareOwner.getLoginName() + strings[18] + owner.getLoginName() + strings[19]);
            }

            // A share link returns here, so the share index below is not applied to link folders.
            folder.setWriteFlag(sf != null && sf.isAllowed(owner, null, 2));
            folder.getShareSettings().linkData = linkData;
            return sf;
         }

         // With the link check on, any non-link folder is marked writable.
         folder.setWriteFlag(true);
      }

      // Share data comes from the index entry for this exact path; a missing index or entry leaves
      // share settings untouched.
      if (shareIndex != null) {
         List shareList = (List) shareIndex.get(filePath);
         if (shareList != null) {
            int i = 0;
            ShareData[] shares = new ShareData[shareList.size()];

            for (Iterator it = shareList.iterator(); it.hasNext(); ++i) {
               SharedFolder link = (SharedFolder) it.next();
               shares[i] = link.toShareData();
               if (singlePass) {
                  break;
               }
            }

            folder.getShareSettings().shareData = shares;
         }
      }

      return null;
   }

   /**
    * With strict false, any exception while resolving the owner, including a null owner for a
    * non-link path, yields fallback entry 31 instead.
    */
   String resolveOwnerName(String filePath, UserAccount user, boolean strict) throws Exception {
      if (strict) {
         return this.resolveOwner(filePath, user).getDisplayName();
      } else {
         try {
            return this.resolveOwner(filePath, user).getDisplayName();
         } catch (Exception e) {
            return strings[31];
         }
      }
   }

   // share link paths have the form /$<ownerId>$<shareName>/
   UserAccount resolveOwner(String filePath, UserAccount user) throws Exception {
      // Any path whose second character is not '$' is treated as not a link; a path shorter than
      // two characters throws from charAt.
      if (filePath.charAt(1) != '$') {
         return null;
      } else {
         // 36 is the character code of '$', so this finds the separator after the owner id,
         // searching from index 2.
         int index = filePath.indexOf(36, 2);
         if (index == -1) {
            throw new FreedomInternalServerException(strings[0] + filePath + strings[1] + user.getLoginName() + "");
         } else {
            // For /$42$docs/ the separator is at index 4, so the id is 42; a non-numeric id throws
            // NumberFormatException.
            long id = Long.parseLong(filePath.substring(2, index));
            return this.resolver.fetchById(id);
         }
      }
   }

   /**
    * Returns the text between the second '$' and the final character, so link paths must end with
    * one trailing character such as '/'.
    */
   String resolveShareName(String filePath, UserAccount user) throws FreedomException {
      if (filePath.charAt(1) != '$') {
         return null;
      } else {
         int index = filePath.indexOf(36, 2);
         if (index == -1) {
            throw new FreedomInternalServerException(strings[2] + filePath + strings[1] + user.getLoginName() + "");
         } else {
            // For /$42$docs/ (length 10) this is substring(5, 9), giving docs.
            return filePath.substring(index + 1, filePath.length() - 1);
         }
      }
   }

   /**
    * Needs a path of at least two characters; the first character is not checked.
    */
   boolean isShareLink(String filePath) {
      return filePath.charAt(1) == '$';
   }

   /**
    * Public form of resolveUrl that looks the shared folder up itself instead of taking one from
    * applyShareSettings.
    */
   public String getShareUrl(UserAccount user, String filePath) throws Exception {
      if (this.isShareLink(filePath)) {
         UserAccount owner = this.resolveOwner(filePath, user);
         // Uses the handler from RuntimeContext directly rather than the shareLookup field.
         SharedFolder sf = RuntimeContext.getHandler().findFile(owner, this.resolveShareName(filePath, user));
         if (sf != null) {
            return sf.getTitle();
         }

         if (!RuntimeContext.singlePass) {
            return null;
         }
      }

      String volumeName = PathResolver.extractVolumeName(filePath);
      String prefix = (String) this.urlPrefixes.get(volumeName);
      // The appended path skips the volume name plus two characters; with a four-character volume
      // name, for example, the text from index 6 on follows the login name.
      return prefix != null ? prefix + user.getLoginName() + filePath.substring(volumeName.length() + 2) : null;
   }

   /**
    * A share link's URL is its shared folder's title, or null without one; other paths use the
    * configured prefix, login name and the rest of the path.
    */
   private String resolveUrl(UserAccount user, String filePath, SharedFolder folder) throws Exception {
      if (this.isShareLink(filePath)) {
         if (folder != null) {
            return folder.getTitle();
         }
      } else {
         String volumeName = PathResolver.extractVolumeName(filePath);
         String prefix = (String) this.urlPrefixes.get(volumeName);
         if (prefix != null) {
            return prefix + user.getLoginName() + filePath.substring(volumeName.length() + 2);
         }
      }

      return null;
   }

   /**
    * Makes linkOwner's share links from dirOwner match the folders dirOwner currently shares with
    * them, creating missing links and removing shares whose folder is gone or flagged.
    */
   private void syncLinks(UserAccount linkOwner, UserAccount dirOwner, CommunityManager community) throws Exception {
      boolean singlePass = RuntimeContext.singlePass;
      // Syncing a user against themselves does nothing.
      if (!linkOwner.equals(dirOwner)) {
         HashMap existingShares = new HashMap();
         // Collects the share names of existing links whose owner matches dirOwner, so only
         // missing links are created below.
         Enumeration names = linkOwner.getPropertyNames();

         while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String filePath = new StringBuffer().append('/').append(name).append('/').toString();
            if (this.isShareLink(filePath)) {
               String ownerName = this.resolveOwnerName(filePath, linkOwner, false);
               // An owner matches by login name within the same domain, or by display name in any
               // domain.
               if (ownerName.equals(dirOwner.getLoginName()) && dirOwner.getDomainId() == linkOwner.getDomainId() || ownerName.equals(dirOwner.getDisplayName())) {
                  String shareName = this.resolveShareName(filePath, linkOwner);
                  existingShares.put(shareName, shareName);
               }
            }

            if (singlePass) {
               break;
            }
         }

         AbstractLogger logger = AbstractLogger.getInstance();
         boolean creationReqd = false;
         String shareName = null;
         // Iterates dirOwner's folders of the kind named by entry 22, each cast to SharedFolder.
         Iterator it = dirOwner.getFolders(strings[22]);

         while (it.hasNext()) {
            try {
               shareName = null;
               SharedFolder share = (SharedFolder) it.next();
               // A share is considered only if dirOwner is a system admin, a system user in the
               // same domain, or the linked datum of linkOwner's community record, and linkOwner
               // can access it.
               if (!dirOwner.isSystemAdmin() && (!dirOwner.isSystemUser() || dirOwner.getDomainId() != linkOwner.getDomainId()) && !dirOwner.equals(linkOwner.getUserRecord().getLinkedDatum()) || !share.canAccess(linkOwner)) {
                  continue;
               }

               shareName = share.getLocation();
               // A share whose folder no longer exists, or has nonzero flags, is removed, and its
               // name is dropped so no link is created for it.
               if (!this.store.exists(dirOwner, share.getUrl()) || this.store.getFlags(dirOwner, share.getUrl()) != 0) {
                  try {
                     ShareService.getInstance().removeShare(dirOwner.getUserKey(), shareName);
                  } catch (Throwable e) {
                     this.context.getRegistry().logException(0, e);
                  }

                  existingShares.remove(shareName);
                  if (!singlePass) {
                     continue;
                  }
               }

               // Only shares with no existing link get one, and each creation sets context state 2
               // and may log at level 2.
               if (!existingShares.containsKey(shareName)) {
                  this.context.setState(2);
                  LinkData linkData = new LinkData();
                  linkData.shareOwner = dirOwner.getDisplayName();
                  linkData.shareName = shareName;
                  if (logger.isLoggable(2)) {
                     logger.logMessage(2, strings[23] + shareName + strings[21] + dirOwner.getDisplayName() + strings[1] + linkOwner.getDisplayName() + "");
                  }

                  try {
                     ShareService.getInstance().createLink(linkOwner.getUserKey(), shareName, linkData);
                  } catch (Throwable e) {
                     this.context.getRegistry().logException(0, e);
                  }

                  // Remembered so startup runs once after the loop rather than after each link.
                  creationReqd = true;
               }

               continue;
            } catch (Throwable e) {
               this.context.getRegistry().logException(0, e);

               try {
                  if (shareName != null) {
                     ShareService.getInstance().removeShare(dirOwner.getUserKey(), shareName);
                  }
               } catch (Throwable e1) {
                  this.context.getRegistry().logException(0, e1);
               }

               if (shareName != null) {
                  existingShares.remove(shareName);
               }

               if (!singlePass) {
                  continue;
               }
            }

            // Only reached when singlePass is set, ending the loop after one share.
            break;
         }

         // The context is restarted only when at least one link creation was attempted.
         if (creationReqd) {
            this.context.startup();
         }
      }
   }

   /**
    * Syncs against the community's linked account first, then the domain user, then the system
    * admin when sharing is enabled.
    */
   private void syncShares(UserAccount user) throws Exception {
      CommunityManager community = user.getUserRecord();
      UserAccount sysAdmin = community.getLinkedDatum();
      this.syncLinks(user, sysAdmin, community);
      // The domain user is only consulted when the linked account is not a system user.
      if (!sysAdmin.isSystemUser()) {
         this.syncLinks(user, ConnectionManager.getHandler().findDomainUser(user.getDomainId()), community);
      }

      // Syncing with the system admin happens only when the linked account is not one and sharing
      // is enabled globally.
      if (!sysAdmin.isSystemAdmin() && com.welrelor.freedom.mail2.ShareService.sharingEnabled) {
         this.syncLinks(user, ConnectionManager.getHandler().getSystemAdmin(), community);
      }
   }

   /**
    * One-character input has its character XORed with a fixed value before decode; longer input is
    * returned unchanged as a char array.
    */
   private static char[] toXorChars(String s) {
      char[] t = s.toCharArray();
      if (t.length < 2) {
         t[0] ^= '\u001a';
      }

      return t;
   }

   // XOR-decodes the character array with a five-value rotating mask
   private static String decode(char[] cs) {
      // The array is changed in place; position i uses mask i % 5, so position 7 uses the third
      // mask value.
      int len = cs.length;

      for (int i = 0; len > i; ++i) {
         int index = i;
         int mask;
         switch (i % 5) {
            case 0:
               mask = 7;
               break;
            case 1:
               mask = 11;
               break;
            case 2:
               mask = 29;
               break;
            case 3:
               mask = 105;
               break;
            default:
               mask = 26;
         }

         cs[index] = (char) (cs[index] ^ mask);
      }

      // Interning makes each decoded entry share one instance with equal strings elsewhere.
      return (new String(cs)).intern();
   }
}
