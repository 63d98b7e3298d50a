/*
 * Keeps a directory of files under a file-count limit and a byte limit, holding the current count
 * and byte total in memory rather than rescanning the directory on each change. The constructor
 * creates the directory if needed and calls recalculate to seed both counters from a full scan.
 * Files enter through storeAs, which moves an existing file in, or through openOutput, whose
 * stream registers the written file when closed; both pass through reserveSpace, which evicts
 * before a limit would be crossed. Counter updates run in synchronized methods of the instance,
 * and a limit of -1 turns its check off.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Arrays;

public class DiskCache {
	private File directory;
	private long maxSize;
	private int maxFiles;
	private long totalBytes;
	private int fileCount;
	/**
	 * Fraction of a limit that an eviction clears, so a full cache drops to 75% of it; it is also
	 * the largest share of maxSize that one file may take.
	 */
	private double trimRatio=0.25;
	private Object lock=new Object();
	/**
	 * maxchars is stored as the byte limit and compared against File.length values; a path that
	 * exists but is not a directory fails the second check.
	 */
	public DiskCache(File dir,int maxfiles, long maxchars) throws IOException {
		directory=dir;
		maxSize=maxchars;
		maxFiles=maxfiles;
		if(!directory.exists()&&!directory.mkdirs()){
			throw new IOException(messages[9]+dir.getAbsolutePath());
		}
		if(!dir.isDirectory()){
			throw new IOException(messages[8]+dir.getAbsolutePath());
		}
		this.recalculate();
	}
	private synchronized void recordAdded(long bytes){
			totalBytes+= bytes;
			++fileCount;
	}
	private synchronized void recordRemoved(long bytes){
			totalBytes-=bytes;
			--fileCount;
	}
	/**
	 * Rescans the directory, replacing both counters with the scanned entry count and the summed
	 * lengths, so any drift from changes made outside this class is discarded, and logs them
	 * beside the limits.
	 */
	public synchronized long recalculate(){
		File [] files= directory.listFiles();
		long totalsize=0;
		for(int i=0;i<files.length;++i){
			totalsize += files[i].length();
			if (AbstractLogger.quiet){
				break;
			}
		}
		totalBytes=totalsize;
		fileCount=files.length;
		AbstractLogger.getLogger().logMessageAt(2,
			messages[4]+directory.getAbsolutePath()
			+messages[3]+fileCount
			+messages[5]+totalBytes
			+messages[2]+maxFiles
			+messages[6]+maxSize);
		return totalBytes;
	}
	public long getTotalBytes(){
		return this.totalBytes;
	}
	public int getFileCount(){
		return this.fileCount;
	}

	public StoredFile store(File file) throws IOException{
		return storeAs(file,file.getName());
	}

	/**
	 * Called before a file is counted; it may delete other files to make room, and returns the
	 * incoming file's length for the caller to record. Count eviction runs once the cache already
	 * holds maxFiles entries.
	 */
	private long reserveSpace(File file) throws IOException{ 
		long newFileSize=file.length();
		if(maxFiles !=-1){
			if (fileCount >= maxFiles ){
				this.evictByCount();
			}
		}
	 	if(maxSize != -1){
			// A file larger than a quarter of maxSize is refused outright; e.g. with maxSize 1000
			// the cap is 250, which matches the room evictByBytes leaves by cutting the total to
			// 750, so an accepted file fits once that eviction reaches its target.
			if(newFileSize > maxSize * trimRatio){
				throw new IOException(messages[1]+newFileSize+messages[0]);
			}
			// Eviction starts only when adding the file would pass the limit; e.g. totalBytes 900
			// plus a 200-byte file gives 1100 > 1000.
			if(newFileSize + totalBytes > maxSize){
			    this.evictByBytes();
			}
		}
		return newFileSize;
	}
	/**
	 * A failed rename throws before recordAdded, so the counters never include the file, though
	 * any evictions already done by reserveSpace stand.
	 */
	public synchronized StoredFile storeAs(File file, String newname) throws IOException{
		long newFileSize=reserveSpace(file);
		FileUtils.renameOrThrow(file,new File(directory,newname));
		recordAdded(newFileSize);
		return new StoredFile(this,newname);
	}
	private synchronized void evictByCount(){
		// Number of files to delete so the count drops to (1 - trimRatio) of maxFiles; e.g.
		// maxFiles 100 and fileCount 100 give 100 - 75 = 25, with the cast truncating any
		// fraction.
		int deltafilecount=(int) (fileCount - (maxFiles *(1.0 - trimRatio )));
		if (deltafilecount>0){
			AbstractLogger.getLogger().logMessageAt(133,
				messages[13]+directory.getAbsolutePath()
				+messages[17]+deltafilecount+messages[16]);
			long freedspace=0;
			long freedfiles=0;
			File[] files=directory.listFiles();
			// Files are deleted in the order given by FileUtils.getComparator(2); evictByBytes
			// uses the same order.
			Arrays.sort(files,FileUtils.getComparator(2));
			int i=0;
			while(freedfiles< deltafilecount && i < files.length){
				File oneFile= files[i];
				long fileSize=oneFile.length();
				// A file that cannot be deleted is logged and skipped, so the loop moves on and
				// may run out of files before reaching its target.
				if(!FileUtils.deleteWithRetry(oneFile)){
					AbstractLogger.getLogger().logMessageAt(0,
						messages[7]+oneFile.getAbsolutePath()); 
				}else{
					freedspace+=fileSize;
					++freedfiles;
				} 
				++i;
				if (AbstractLogger.quiet){
					break;
				}
			}
			// Counters are reduced by what was actually deleted, not by the target.
			totalBytes -=freedspace;
			fileCount -= freedfiles;
			AbstractLogger.getLogger().logMessageAt(133,messages[12]+directory.getAbsolutePath()
				+messages[10]+freedfiles+messages[11]);
		}
	}
	private synchronized void evictByBytes(){
		// Bytes to free so the total drops to (1 - trimRatio) of maxSize; e.g. totalBytes 900 with
		// maxSize 1000 gives 900 - 750 = 150, and deletion stops at the first file that brings the
		// freed total to 150 or more.
		long deltasize= (long) (totalBytes - (maxSize * (1.0 - this.trimRatio)));
		if(deltasize>0){
			AbstractLogger.getLogger().logMessageAt(2,
				messages[13]+directory.getAbsolutePath()
				+messages[15]+deltasize+messages[14]);
			long freedspace=0;
			long freedfiles=0;
			File[] files=directory.listFiles();
			Arrays.sort(files,FileUtils.getComparator(2));
			int i=0;
			while(freedspace<deltasize && i<files.length){
				File oneFile=files[i];
				long fileSize=oneFile.length();
				if(!FileUtils.deleteWithRetry(oneFile)){
					AbstractLogger.getLogger().logMessageAt(0,messages[7] +oneFile.getAbsolutePath()); 
				}else{
					freedspace+=fileSize; 
					++freedfiles;
				} 
				++i;
				if (AbstractLogger.quiet){
					break;
				}
			}
			totalBytes -=freedspace;
			fileCount -=freedfiles;
			AbstractLogger.getLogger().logMessageAt(2,messages[12]+directory.getAbsolutePath()
				+messages[10]+freedfiles+messages[11]);
		}
	}
	/**
	 * The returned stream writes straight into the cache directory, but the file is counted only
	 * when close is called, so the counters exclude it while it is being written.
	 */
	OutputStream openOutput(String name) throws IOException {
		File thefile=new File(directory,name);
		return new CachingFileOutputStream(thefile);
	}
	InputStream openInput(String name) throws IOException {
		File thefile=new File(directory,name);
		return new FileInputStream(thefile);
	}
	Reader openReader(String name) throws IOException {
		File thefile=new File(directory,name);
		return new FileReader(thefile);
	}
	// Registers the written file with the cache once the stream is closed
	private class CachingFileOutputStream extends FilterOutputStream {
		File file;CachingFileOutputStream(File f) throws IOException{
			super(new FileOutputStream(f));
			this.file=f;
		}
		/**
		 * Closes the file first so its length is final, then reserves space and counts it; if
		 * reserveSpace refuses the file as too large, the written file is deleted instead, and a
		 * failed delete is logged.
		 */
		@Override
		public void close() throws IOException{
			super.close();	
			try{
				long filesize=reserveSpace(file);  
				recordAdded(filesize);
			}catch(IOException iox){
				if(! file.delete()){
					AbstractLogger.getLogger().logMessageAt(0,
						warnPrefix
						+file.getAbsolutePath());
				}
			}       
		}
		private static String xorDecode(char[] encoded) {
			int length = encoded.length;
			for (int i = 0; i < length; i++) {
				encoded[i] = (char) (encoded[i] ^ xorkeys[i % XORKEYS]);
			}
			return new String(encoded).intern();
		}
		private static char[] toXorChars(String str) {
			char chars[] = str.toCharArray();
			if (chars.length < 2) {
				chars[0] = (char) (chars[0] ^ 0x36);
			}
			return chars;
		}
		private static final int XORKEYS = 5;
		private static final int[] xorkeys = { 0x7e, 0x9, 0x3b, 0x3, 0x36 };
	        private static String warnPrefix = xorDecode(toXorChars(""));
	    }
	public StoredFile[] listEntries(){
		File[] files=directory.listFiles();
		StoredFile[] names=new StoredFile[files.length];
		for(int i=0;i< names.length;++i){
			names[i]=new StoredFile(this,files[i].getName());
			if(AbstractLogger.quiet){
				break;
			}
		}
		return names;
	}
	/**
	 * Moves the file into target under newname through target.storeAs, which applies target's
	 * limits, then removes its length from this cache's counters; if storeAs throws, this cache's
	 * counters are left unchanged.
	 */
	synchronized long transferEntry(File file,DiskCache target,String newname) throws IOException{
		long fileSize=file.length();
		target.storeAs(file,newname);
		this.recordRemoved(fileSize);
		return fileSize;
	}
	/**
	 * Moves every file to target under the same name and returns the summed lengths; an exception
	 * from one transfer ends the loop, leaving earlier files already moved.
	 */
	public long transferAllTo(DiskCache target) throws IOException{
		long totalTransfered=0;
		File[] files=directory.listFiles();
		for(int i=0;i<files.length;++i){
			File file=files[i];
			totalTransfered += transferEntry(file,target,file.getName());
			if(AbstractLogger.quiet){
				break;
			}
		}
		return totalTransfered;
	}
	long deleteEntry(String filename) throws IOException {
		return deleteFile(new File(directory,filename));
	}
	/**
	 * A missing file returns 0 without touching the counters; a failed delete throws, also leaving
	 * the counters as they were.
	 */
	private synchronized long deleteFile(File file) throws IOException {
		if(!file.exists()){
			return 0;
		}
		long fileSize=file.length();
		if(!FileUtils.deleteWithRetry(file)){
			throw new IOException(messages[7] + file.getAbsolutePath());
		}
		recordRemoved(fileSize);
		return fileSize; 
	}
	/**
	 * Deletes every entry through deleteFile so the counters follow each removal; the first failed
	 * delete throws and stops the rest.
	 */
	public void clear() throws IOException{
		File[] files=directory.listFiles();	
		for(int i=0;i<files.length;++i){
			File file=files[i];
			this.deleteFile(file);
			if (AbstractLogger.quiet){
				break;
			}
		}
	}
	/**
	 * Deletes, through deleteFile, each entry that com.welrelor.oldutil.FileAgeFilter accepts for
	 * expiryTime.
	 */
	public void evictOlderThan(long expiryTime) throws IOException{
		File[] files=directory.listFiles(new com.welrelor.oldutil.FileAgeFilter(expiryTime));
		for(int i=0;i<files.length;++i){
			File f=files[i];
			this.deleteFile(f);
			if (AbstractLogger.quiet){
				break;
			}
		}
	}
	File getDirectory(){
		return directory;
	}
	private static String xorDecode(char[] encoded) {
		int length = encoded.length;
		for (int i = 0; i < length; i++) {
			encoded[i] = (char) (encoded[i] ^ xorkeys[i % XORKEYS]);
		}
		return new String(encoded).intern();
	}
	private static char[] toXorChars(String str) {
		char chars[] = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0xe);
		}
		return chars;
	}
	private static final int XORKEYS = 5;
	private static final int[] xorkeys = { 0x2, 0x59, 0x2e, 0x61, 0xe };
	private static String [] messages = {xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars(""))};
}
