/*
 * A job queue kept in a database table, where each job is one row holding an id, a creation date,
 * a group name and its properties encoded with TagCodec. addJob inserts a row and then notifies
 * the single listener registered for that group on a scheduled task. getNextJob reads the first
 * row the select returns for a group and rebuilds a Job from it. jobCompleted runs the completion
 * statement by id. init must run first, because the static instance and context are set there.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.Job;
import com.welrelor.freedom.common.JobListener;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.TagCodec;
import com.welrelor.util.ThrowingRunnable;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImapJobQueue implements ServiceLifecycle
{
	static ServerContext context;
	public static ImapJobQueue instance;
	
	//Files and Data Access
	public static final String jobTable = unscramble(scramble(""));
	private static String serviceName = unscramble(scramble(""));

	//Listeners
	private Map listeners = Collections.synchronizedMap(new HashMap());

	// Statements
	private static final SimpleQuery selectNext = new SimpleQuery(unscramble(scramble("")));
	private static final SimpleUpdate insertJob = new SimpleUpdate(unscramble(scramble(""))); 
	private static final SimpleUpdate completeJob = new SimpleUpdate(unscramble(scramble("")));

	public String getServiceName()
	{
		return serviceName;
	}

	public void init(ServerContext context) throws Exception
	{
		ImapJobQueue.context = context;
		ImapJobQueue.instance = this;
		
		context.setAttribute(getServiceName(), this);
	}

	public void destroy() throws Exception
	{
	}

	public Job addJob(Job job) throws Exception
	{
		// The id is the current server uptime value. jobCompleted later addresses the row by this
		// id.
		job.setId(context.getUptime());
		
		String propertiesData = TagCodec.putAll(null, job.getProperties());
		
		RowCounter rc = insertJob.prepareUpdate();
		// The parameters are bound in the statement's column order: id, date, group, properties.
		int p = 1;
		rc.setLong(p++, job.getId());
		rc.setDate(p++, new Date());
		rc.setString(p++, job.getGroup());
		rc.setString(p++, propertiesData);
		rc.rowCount();
		
		final String groupName = job.getGroup();
		// Notifies the listener only after the row is inserted, so a woken worker can find the
		// job.
		context.scheduleTask(2, new ThrowingRunnable()
		{
			public void run() throws Exception
			{
				JobListener listener = (JobListener)listeners.get(groupName);
				if(listener != null) listener.jobAvailable();
			}
		}, false);
		return job;
	}
	
	public Job getNextJob(String group) throws Exception
	{
		ResultSetSource rs = selectNext.prepareQuery();
		rs.setString(1, group);
		ResultSet data = rs.queryResults();
		if(data.next())
		{
			int p = 1;
			long id = data.getLong(p++);
			// The stored date is read but not used.
			data.getDate(p++);
			group = data.getString(p++);
			String propertiesData = data.getString(p++);
			
			Job job = new Job();
			job.setId(id);
			job.setGroup(group);
			job.setProperties(TagCodec.toMap(propertiesData));
			
			data.close();
			return job;
		}
		
		// Returns null when the group has no pending row, which tells the worker to wait.
		return null;
	}

	public void jobCompleted(Job job) throws Exception
	{
		RowCounter rc = completeJob.prepareUpdate();
		int p = 1;
		rc.setLong(p++, job.getId());
		rc.rowCount();
	}
	
	public void registerJobListener(String group, JobListener listener)
	{
		// Registering again for the same group replaces the earlier listener.
		listeners.put(group, listener);
	}
	
	private static char[] scramble(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length < 2) chars[0] = (char)('m' ^ (int)chars[0]);
		return chars;
	}
	
	private static String unscramble(char[] chars)
	{
		for (int i = 0, j = chars.length; i < j; i++)
		{
			int key;
			switch(i % 5)
			{
			case(0): key = (int)'['; break;
			case(1): key = (int)'r'; break;
			case(2): key = (int)'1'; break;
			case(3): key = (int)'8'; break;
			default: key = (int)'m'; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
