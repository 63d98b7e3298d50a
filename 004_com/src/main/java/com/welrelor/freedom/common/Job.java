package com.welrelor.freedom.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A unit of queued work (mail2.ImapJobQueue stores it): its id, the group of workers that takes it,
 * and its settings as name/value pairs.
 */
public class Job implements Serializable
{
    private long id;
    private String group;
    private Map properties = new HashMap();

    public Job()
    {
    }

    // a job of a more particular kind made from one that the queue gives back
    public Job(Job job)
    {
        this.id = job.id;
        this.group = job.group;
        this.properties = job.properties;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public Map getProperties()
    {
        return properties;
    }

    public void setProperties(Map properties)
    {
        this.properties = properties;
    }
}
