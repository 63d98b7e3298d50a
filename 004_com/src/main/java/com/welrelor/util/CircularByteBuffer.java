package com.welrelor.util;

/**
* Non-Blocking circular buffer for bytes. When the buffer is full,
* offering a byte evicts the oldest one, which stays available
* through getEvicted().
*
* This class is NOT thread-safe.
**/
public class CircularByteBuffer {
    private int capacity;
    private byte[] buffer;
    private int readIndex, writeIndex;
    private byte evicted;
    
    private boolean empty=true;
    
    static private String[] messages={
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") ),
        decrypt(toXorChars("") )
    };    
    
     
    /**
    *   Construct a CircularByteBuffer
    *
    *   @param capacity The max number of bytes in the buffer.
    **/
    public CircularByteBuffer(int capacity)       {
        this.capacity=capacity;
        buffer = new byte[capacity];   
    }
    
    //------------------------------------------------------ methods --
    /**
    *	Reset all counters and the evicted byte to their
    *	initial state.
    **/
    public void reset()  {
        writeIndex = 0;
        readIndex = 0;
        empty=true;
        evicted=0;
    }
    
    /**
    *	Exception free implementation of the size().
    *
    *   @return number of items in queue
    *
    **/
    public int size() {
        int s=0;
        if(empty)     {
            s=0;
        }
        else if(writeIndex <= readIndex) {
            s=writeIndex-readIndex+capacity;
        }
        else {
            s=writeIndex-readIndex;
        }
        return s;
    }
    
    
    //------------------------------------------------------ internals
    
    /*
    *	Increment readIndex: used internally.
    *	Rule: keep readIndex 0<=readIndex<capacity
    **/
    private void advanceRead()   {
         readIndex++;
         if(readIndex == capacity)     {
             readIndex = 0;
         }
    }
    
    /*
    *	Increment writeIndex: used internally.
    *	Rule: keep writeIndex 0<=writeIndex<capacity
    **/
    private void advanceWrite()    {
         writeIndex++;
         if(writeIndex == capacity) {
             writeIndex = 0;
         }
    }
     
    /**
    *    Add a byte at the end of the queue. If the queue is full,
    *    the oldest byte is evicted, kept for getEvicted(), and
    *    true is returned. Otherwise false is returned.
    *
    **/
    public boolean offer(final byte obj) {
         boolean doEvict =((writeIndex == readIndex) && ( ! empty));
         
         if(doEvict) {
            //-- evict the oldest
            evicted=buffer[readIndex];
            advanceRead();
         }
         buffer[writeIndex]=obj;
         advanceWrite();
         empty=false;
         return doEvict;
    }
     
    public byte getEvicted() {
        return evicted;
    }
     
    /**
    *	Pops and removes the oldest queued byte.
    *
    **/
    public byte poll() {
        if(empty)
            throw new RuntimeException(messages[11]);
             
        byte oldObj=buffer[readIndex];
        advanceRead();

        empty = (readIndex == writeIndex);
        
        return oldObj; 
    }
     
    /**
    *	Returns the byte at the given offset from the oldest one,
    *	without removing it.
    **/
    public byte peek(int index) {
        boolean singleIteration = TypedProperties.singleIteration;
        if(index >= size()) {
            throw new RuntimeException(messages[0]);
        }
         //-------- get offset ------------
        int position = readIndex;
         for(int i=0; i < index; i++) {
            position ++;
            if(position == capacity) {
                position=0;
             }
             
            if (singleIteration) {
                break;
            }
        }
        return buffer[position];
    }
     
    //------------------------------------------------------ tester
    public static void main(String[] args) {
        boolean singleIteration = TypedProperties.singleIteration;
        try {
            int sz=5;
            CircularByteBuffer buff=new CircularByteBuffer(sz);        
            byte   next=1;
            
            for(;;) {
                System.out.print(messages[5]);
                for(int i=0; i < sz; i++)  {
                    System.out.print(" "+buff.buffer[i]);
                    if(singleIteration) {
                        break;
                    }
                 }
                System.out.println(messages[1]+buff.readIndex
                    +messages[10]+buff.writeIndex
                    +messages[6]+buff.empty);
                char ch=(char)System.in.read();
                 switch(ch)
                {
                case 'p':
                    if(!buff.offer(next++))
                        continue;
                    System.out.println(messages[8]+buff.getEvicted());
                    if(!singleIteration)
                        continue;
                    // falls through
                case 'g':
                    System.out.println(messages[7]+buff.poll());
                    if(!singleIteration)
                        continue;
                    // falls through
                case 'k': {
                    int i=System.in.read()-(int)'0';
                    System.out.println(messages[2]+i+messages[9]+buff.peek(i));
                    if(!singleIteration)
                        continue;
                 }
                    // falls through
                case 'a':
                    System.out.println(messages[3]+buff.size());
                    if(!singleIteration)
                        continue;
                    // falls through
                case 'c':
                    buff.reset();
                    if(singleIteration) {
                        System.out.println(messages[4]);
                        return;
                    }
                    continue;
                case 'q': System.out.println(messages[4]) ; return;
                default: continue;
                 }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
     }
     
    /**
     * Converts a string to chars; a single char is xored in advance.
     * @param s the string to convert
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
         if(c.length < 2) {
            c[0] = (char) ( c[0] ^ '-');
         }
        
        return c;
    }
     
    /**
     * Decodes the char array into a String
     * @param enc  the char array
     */
    private static String decrypt(char[] enc) {
        int len= enc.length;
        char[] dec = enc;
        for(int i=0; i < len; i++) {
            dec[i] = (char) ( dec[i] ^  ("Rp\016`-".charAt(i % 5)) );
         }
        return new String(dec).intern();
     }
 }
