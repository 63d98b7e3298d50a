package com.welrelor.io.support;

import java.io.File;

public interface Pop3Part{
  //returns the pop3 id for this part
   public String getPop3Id()throws Exception;
   public File getFile()throws Exception;
   public long getSize()throws Exception;
 

 
  
}
