/*
 * Hands out contiguous blocks of numeric ids per key from a counter row kept in the database.
 * nextRange takes one pooled connection and calls allocateRange on it. On an SQLException it rolls
 * back, sleeps for a random, growing delay and retries. allocateRange reads the current high-water
 * mark, stores the mark plus the increment, commits, and returns the block between the two.
 * Because nextRange is synchronized, calls on one instance never overlap.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.range.ByteRange;
import com.welrelor.util.range.RangeSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * <p>
 * Maintains counters to allocate ranges of ids.
 *
 * Whenever nextRange is called, the table is consulted,
 * the next range is allocated and the current high water
 * mark is updated.
 * </p>
 */

public class IdRangeAllocator implements RangeSource
{
	public static final String tableName = decodeString(xorChars(""));
	/**
	 * Identifies this allocator's counter row and is bound into every select, update and insert.
	 */
	private long key;
	/**
	 * Written only when the counter row is first inserted; range arithmetic never uses it.
	 */
	private long limit;
	/**
	 * Block size: each successful allocation moves the stored mark forward by this many ids.
	 */
	private int increment;
	
	private Random random = new Random();
	
	private static String[] strings = new String[] {
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
	};

	/**
	 * Creates an allocator with the corresponding key.
	 */
	public IdRangeAllocator(int increment, long limit, long key)
		throws Exception
	{
		this.increment = increment;			
		this.key = key;
		this.limit = limit;
	}

	/**
	 * @return the next available range of ids.
	 */
	public synchronized ByteRange nextRange() throws Exception
	{
		// One connection serves every retry and is released in the finally block whatever the
		// outcome.
		Connection db = DatabaseManager.acquireConnection();

		try {
			SQLException sqlex = null;
				
			int max = 10;
			int count = 0;
			
			// At most ten attempts. Only an SQLException leads to a retry; any other exception
			// leaves the loop at once through the outer catch.
			while (count < max) {
				try {
					return allocateRange(db);
				} catch (SQLException ex) {
					sqlex = ex;
					// Rolls back the failed attempt so the next one rereads the counter instead of
					// building on a half-applied change.
					db.rollback();
					/* back off for a randomized, growing delay */
					float mark = (float) Math.pow(1.7, count);
 					// Sleeps for a random fraction of 100 * 1.7^count ms: under 100 ms on the
 					// first retry, under about 491 ms on the fourth, and under about 11.9 s on the
 					// tenth.
 					long time =	(long) (random.nextFloat() * mark * 100);
					
					AbstractLogger.getInstance().logMessageAt(0,
						strings[12] + time + strings[11]);

					/* sleep for a while */
					Thread.sleep(time);
					count++;
				}
			}

			if (sqlex != null) {
				throw sqlex;
			} else {
				throw new Exception(strings[8]);
			}
		} catch (Throwable t) {
			// Also catches the SQLException rethrown above and an InterruptedException from sleep.
			// Each is logged, rolled back once more and rethrown wrapped.
			Log.logMessageAndError(0, strings[9],t);
			try {
				db.rollback();
			} catch (Throwable e) {
				Log.logMessageAndError(0, strings[10], e);
			}
			throw new WrappedException2(t);
		} finally {
			DatabaseManager.releaseConnection(db);
		}
	}

	/**
	 * Reads the mark for key, stores mark + increment and returns the inclusive block [mark, mark
	 * + increment - 1]. For example, mark 1 with increment 100 stores 101 and returns 1..100; the
	 * next call returns 101..200.
	 */
	private ByteRange allocateRange(Connection db)  throws Exception {
		long currentMax = 0;
		boolean exists = false;
		PreparedStatement stmnt = db.prepareStatement(strings[0]);
		stmnt.setLong(1, key);
		ResultSet rs = stmnt.executeQuery();
			
		if (rs.next()) {
			currentMax = rs.getLong(1);
			exists = true;
		} else {
			// No row yet, so ids start at 1 and the row is inserted below.
			currentMax = 1;
		}

		rs.close();
		stmnt.close();

		long newMax = currentMax + increment;

		// find out if we should update or insert.
		if (exists) {		
			stmnt= db.prepareStatement(strings[6]);
			int param = 1;
			stmnt.setLong(param++, newMax);
			stmnt.setLong(param++, key);
		} else {
			stmnt = db.prepareStatement(strings[7]);
			int param = 1;
			// The order limit, key, new mark must match the insert statement's placeholders.
			stmnt.setLong(param++, limit);
			stmnt.setLong(param++, key);
			stmnt.setLong(param++, newMax);
		}
		
		int rows = stmnt.executeUpdate();	
		stmnt.close();

		// Zero rows changed means nothing was stored. This plain Exception is not an SQLException,
		// so nextRange does not retry it.
		if (rows == 0) {
			throw new Exception(strings[1] + key + strings[2] 
				+ exists + "");				
		}
			
		// Commits before the range is built, so a returned block has already been recorded.
		db.commit();
			
		ByteRange range = new ByteRange(currentMax, newMax-1);
			
		AbstractLogger.getInstance().logMessageAt(2,
			strings[5] + key + strings[3] + currentMax + ""
	 			+ (newMax - 1) + strings[4] + Thread.currentThread().getName()); 			
			
		return range;
	}	

    private static char[] xorChars(String in) {
        char[] chars = in.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0]^54);

        }
        return chars;
    }

    /**
     * XORs each character in place with a five-value key cycled by position, then interns the
     * result.
     */
    private static String decodeString(char[] in) {
        int length = in.length;
        for (int i = 0; (length = in.length) > i; i++) {
            in[i] ^= (new int[] {
                100,
                94,
                94,
                126,
                54
            }
            )[i%5];
        }
        return new String(in).intern();
    }

}
