/*
 * Resolves the nine spool directories of one configuration subset, along with the retry cycle
 * limit and the mail administrator. It also offers helpers to create, empty or move those
 * directories. Each directory is addressed by one of the int constants, which are positions in the
 * paths array. A path comes from its own tag or, when that tag is absent, from rootPath plus a
 * fixed suffix.
 */
package com.welrelor.freedom.account;

import com.welrelor.util.ConfigProperties;

import java.io.File;

public class SpoolPaths {

//  these tags must be in the same order as they appear in the paths array
//  since the index into the array is used to access them
    public static final int BASE=0;
    public static final int RETRY=1;
	public static final int ERROR=2;
    public static final int WORK=3;
    public static final int TEMP=4;
    public static final int DOT=5;
    public static final int SDOT=6;
    public static final int SWORK=7;
    public static final int QUARANTINE=8;
    /**
     * Sizes the paths array; every index constant above must stay below it.
     */
    public static final int PATH_COUNT=9;

    private String rootPath;

    private int retryMaxCycles;
    private String administrator;

    private String [] paths=new String[PATH_COUNT];


    /**
     * Creates the directory if needed, then deletes each entry in it. The first entry that cannot
     * be deleted, such as a non-empty subdirectory, throws and leaves the remaining entries in
     * place.
     */
    public void clearFolder(int which) throws Exception{
        File dir=ensureFolder(which);
        File entries[]=dir.listFiles();
        for(int i=0;i<entries.length;i++){
            File f=new File(dir,entries[i].getName());
            // Skips entries that disappeared after the listing was taken.
            if(f.exists()){
                boolean worked=f.delete();
                if(!worked)throw new Exception("Could not delete "+entries[i].getAbsolutePath());
            }
        }
    }

    public void moveFolder(int srcFolder,int destFolder) throws Exception{
        File src=ensureFolder(srcFolder);
        File dest=ensureFolder(destFolder);

        File entries[]=src.listFiles();
        for(int i=0;i<entries.length;i++){
            File dstFile=new File(dest,entries[i].getName());
            // renameTo can fail, for instance across file systems; the first failure throws, and
            // files already moved stay in the destination.
            boolean worked=entries[i].renameTo(dstFile);
            if(!worked)throw new Exception("Could not move "+entries[i].getAbsolutePath()+" to "+dstFile.getAbsolutePath());
        }
    }


    public File ensureFolder(int which)throws Exception{
        File dir=new File(paths[which]);
        if(!dir.exists()){
           boolean created=dir.mkdirs();
           if(!created)throw new Exception("Could not create directory: "+dir.getAbsolutePath());
        }
        return dir;
    }

    public int getRetryMaxCycles() {            return retryMaxCycles;        }
    public String getAdministrator() {          return administrator;        }
    public String getPath(int which){return paths[which];}

    public SpoolPaths(ConfigProperties cfgin,String reference)throws Exception{
        ConfigProperties cfg=cfgin.subset(reference);
        // rootPath must be read before the resolvePath calls, because they fall back on it.
        rootPath=cfg.getString("rootPath");
        paths[BASE]=resolvePath(cfg,"basePath","base");
        paths[RETRY]=resolvePath(cfg,"retryPath","retry");
        paths[WORK]=resolvePath(cfg,"workPath","work");
        paths[ERROR]=resolvePath(cfg,"errorPath","error");
        paths[DOT]=resolvePath(cfg,"dotPath","dot");
        paths[SDOT]=resolvePath(cfg,"sdotPath","sdot");
        paths[TEMP]=resolvePath(cfg,"tempPath","temp");
        paths[SWORK]=resolvePath(cfg,"sworkPath","swork");
        paths[QUARANTINE]=resolvePath(cfg,"quarantinePath","quarantine");

        // Read from the full configuration rather than the subset, unlike every other setting
        // here.
        administrator=cfgin.getString("Mail.Administrator");

        retryMaxCycles=cfg.getInt("retryMaxCycles");
    }

    private String resolvePath(ConfigProperties cfg,String tag,String defaultSuffix)throws Exception{
        String value=cfg.getString(tag,null);
        if(value==null){
            if(rootPath==null)throw new Exception("No value for "+tag+" or rootPath");
            // With rootPath "/spool" and no retryPath, RETRY becomes "/spool/retry" where the
            // separator is '/'.
            value=rootPath+File.separator+defaultSuffix;
        }
        return value;
    }

}
