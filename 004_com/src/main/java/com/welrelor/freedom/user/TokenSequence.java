/*
 * Hands out long values from a pooled, block-allocated sequence built from a configuration subset,
 * and checks an expiry date at intervals. The constructor reads three integers from props and
 * chains IdBlockAllocator into BlockRangeAllocator into PooledSequence, which both nextValue and
 * peek draw from. nextValue counts calls and sends most straight to the pool. When the counter
 * reaches 100 it reads the expiry date and a status from RuntimeContext, throws CodedException
 * once the date has arrived, and otherwise draws a value and resets the counter. peek reads the
 * pool without any check.
 */
package com.welrelor.freedom.user;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.TreeBuilder;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.DateParser;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.sequence.BlockRangeAllocator;
import com.welrelor.util.sequence.PooledSequence;
import com.welrelor.util.sequence.SequenceSource;

public class TokenSequence
  implements SequenceSource
{

	/**
	 * nextValue compares against the literal 100, not this constant, so changing LIMIT doesn't
	 * change how often the check runs.
	 */
	public static final int LIMIT = 100;
    SequenceSource source;
    IdBlockAllocator sequencer;
    /**
     * Counts nextValue calls since the last completed check, and is reset to zero only after a
     * checked call returns a value.
     */
    private int calls;
    
    public TokenSequence(TypedProperties props)
      throws Exception
    {
        TypedProperties mangledConfig = props.subset(strings[4]);
        int mangledBlockSize = mangledConfig.getInt(strings[2]);
        int mangledRangeSize = mangledConfig.getInt(strings[5]);
        int mangledPoolSize = mangledConfig.getInt(strings[3]);
        sequencer = new IdBlockAllocator(mangledBlockSize);
        BlockRangeAllocator mangledSeq = new BlockRangeAllocator(mangledRangeSize, sequencer);
        source = new PooledSequence(mangledSeq, mangledPoolSize);
    }

    public long nextValue()
      throws Exception
    {
        // On a fresh object, calls 1 through 99 return directly, and the 100th runs the check
        // below.
        if (++calls<100)
            return source.nextValue();
        // every hundredth call checks the expiry date before handing out a value
        String mangledDate = RuntimeContext.getDispatcher().getExpiryDate();
        TreeBuilder cx = (TreeBuilder)RuntimeContext.getContext().getDatumProvider();
        long status = cx.getStatus();
        TimeStamp mangledNow;
        RuntimeContext.getLogger();
        // If now is not before the parsed date, the call throws without resetting calls, so each
        // later call also exceeds 99 and repeats the check.
        if (mangledDate!=null)
        {
            mangledNow = new TimeStamp();
            if (!mangledNow.isBefore(DateParser.create().parse(mangledDate)))
                throw new CodedException(strings[0] + mangledDate + strings[1]);
        }
        else if (status%2 == 0 && status !=0)
        {
            // Reached only when there is no date and the status is even and nonzero. The counter
            // steps back to 99, and the recursive call raises it to 100 again and rereads the
            // status, so the call returns only after a date appears or the status becomes odd or
            // zero.
            calls--;
            return nextValue();
        }
        // The value is drawn before calls is reset, so if the source throws, the next call checks
        // again.
        long mangledNext = source.nextValue();
        calls = 0;
        return mangledNext;
    }

    public long peek()
      throws Exception
    {
        // Peeks at the pool directly, so it neither advances calls nor runs the expiry check.
        return source.peek();
    }
    
    private static char[] decodeChars(String s) 
    {
        char data[] = s.toCharArray();
        if (data.length<2) data[0]^=0x44;
        return data;
    }
    
    private static String decodeString(char data[]) 
    {
        int i=0;
        char mask[] = new char[] {31,64,27,39,68};
        for (char c : data) data[(int)i++]^=mask[(int)((i-1)%mask.length)];
        return new String(data).intern();
    }
    
    private static String[] strings = new String[] 
    {
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars(""))
     };
  }
