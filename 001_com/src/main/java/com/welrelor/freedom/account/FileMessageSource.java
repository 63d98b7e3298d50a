/*
 * Feeds one spooled message file to MailProcessor and finds the target account from the owner part
 * of the file name. The account is loaded on the first getSenderAddress or loadUser call, and both
 * results are cached.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.accounts.UserAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class FileMessageSource extends MailProcessor{


    private String mailboxName;
    private UserAccount folder;
    private long retryId;

    /**
     * Opens a new stream on the file at each call; the parse flag has no effect on the result.
     */
    protected InputStream openMessageStream(boolean parse)throws Exception{
        return new FileInputStream(this.messageFile);
    }
	protected String getSenderAddress()throws Exception{
        if(mailboxName==null)loadAccount();
        return mailboxName;
    }
    protected UserAccount loadUser()throws Exception{
        if(folder==null)loadAccount();
        return folder;
    }
    private void loadAccount()throws Exception{
        // The owner is tried as hexadecimal first, so for "retry2.123.msg" the owner "123" gives
        // 291. Only if loading account 291 throws is 123 tried as decimal; a hexadecimal parse
        // error is not caught.
        long id=readRetryId(16);
        Pop3Account array =null;
        try{
            array=AccountRegistry.getInstance().loadAccount(id);
        }catch(Exception x){
            // drop the cached hexadecimal id so the name is parsed again as decimal
            retryId=0;
            id=readRetryId(10);
            array=AccountRegistry.getInstance().loadAccount(id);
        }
        this.folder=array.getUserContext();
        this.mailboxName=array.getDestFolder();
    }

    private long readRetryId(int radix)throws Exception{
        // Zero marks the id as not yet parsed; once parsed, the value is reused.
        if(this.retryId==0){
            RetryFileName retryName=new RetryFileName(messageFile);
            retryId=Long.parseLong(retryName.getOwner(),radix);
        }
        return retryId;
    }

    FileMessageSource(File messageFile,SpoolPaths paths)throws Exception{
        super(messageFile,paths);
    }
}
