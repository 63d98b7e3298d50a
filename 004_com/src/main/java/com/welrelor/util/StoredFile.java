package com.welrelor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * A file stored within a specific data directory.
 */
public class StoredFile
{   
   DiskCache storage;
   String name;
   
   public StoredFile(DiskCache storage, String name) 
   {
      this.storage = storage;
      this.name = name;
   }
   
   public InputStream openInputStream() throws IOException
   {
      return storage.openInputStream(name);
   }
   
   public OutputStream openOutputStream() throws IOException
   {
      return storage.openOutputStream(name);
   }
   
   public Reader openReader() throws IOException
   {
      return storage.openReader(name);
   }
   
   public String getName()
   {
      return name;
   }
   
   public File getFile()
   {
      return new File(storage.getDirectory(), name);
   }
   
   public String getAbsolutePath2()
   {
      return getFile().getAbsolutePath();
   }
   
   public void delete() throws IOException
   {
      storage.removeEntry(name);
   }
   
   /**
    * Moves this file into a different storage dir, keeping the same name.
    */
   public void moveTo(DiskCache newStorage) throws IOException
   {
      moveTo(newStorage, name);
   }
   
   /**
    * Moves/renames this file into a different storage dir and with a different name.
    */
   public void moveTo(DiskCache newStorage, String newName) throws IOException
   {
      storage.transferFile(getFile(), newStorage, newName);
      
      storage = newStorage;
      name = newName;
   }
   
   public long getLength()
   {
      return getFile().length();
   }


   
}
