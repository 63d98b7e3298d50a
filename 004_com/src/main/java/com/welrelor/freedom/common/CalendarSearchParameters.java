/*
 * Carries calendar search criteria between layers as a serializable bean. There are text criteria
 * for any field, title, location and description, and date bounds on the entry, its last change
 * and its creation. Three flags set whether events and tasks are searched and whether completed
 * tasks are left out. The class does no checking or combining itself; every setter stores its
 * value as given.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class CalendarSearchParameters implements Serializable
{
	/**
	 * Each criterion stays null until it is set, so consumers must handle null parameter objects.
	 */
	private StringSearchParameter any;
	private StringSearchParameter title;
	private StringSearchParameter location;
	private StringSearchParameter description;
	/**
	 * The before and after bounds are held as separate objects, so either one can be given without
	 * the other.
	 */
	private DateSearchParameter before;
	private DateSearchParameter after;
	private DateSearchParameter lastChangedBefore;
	private DateSearchParameter lastChangedAfter;
	private DateSearchParameter createdBefore;
	private DateSearchParameter createdAfter;
	/**
	 * The three flags default to false, so an instance searches neither events nor tasks until one
	 * of them is set.
	 */
	private boolean searchEvents;
	private boolean searchTasks;
	private boolean onlyNonCompleted;

	public StringSearchParameter getTitle()
	{
		return title;
	}

	public void setTitle(final StringSearchParameter title)
	{
		this.title = title;
	}

	public StringSearchParameter getLocation()
	{
		return location;
	}

	public void setLocation(final StringSearchParameter location)
	{
		this.location = location;
	}

	public StringSearchParameter getDescription()
	{
		return description;
	}

	public void setDescription(final StringSearchParameter description)
	{
		this.description = description;
	}

	public DateSearchParameter getBefore()
	{
		return before;
	}

	public void setBefore(final DateSearchParameter before)
	{
		this.before = before;
	}

	public DateSearchParameter getAfter()
	{
		return after;
	}

	public void setAfter(final DateSearchParameter after)
	{
		this.after = after;
	}

	public DateSearchParameter getLastChangedBefore()
	{
		return lastChangedBefore;
	}

	public void setLastChangedBefore(final DateSearchParameter lastChangedBefore)
	{
		this.lastChangedBefore = lastChangedBefore;
	}

	public DateSearchParameter getLastChangedAfter()
	{
		return lastChangedAfter;
	}

	public void setLastChangedAfter(final DateSearchParameter lastChangedAfter)
	{
		this.lastChangedAfter = lastChangedAfter;
	}

	public DateSearchParameter getCreatedBefore()
	{
		return createdBefore;
	}

	public void setCreatedBefore(final DateSearchParameter createdBefore)
	{
		this.createdBefore = createdBefore;
	}

	public DateSearchParameter getCreatedAfter()
	{
		return createdAfter;
	}

	public void setCreatedAfter(final DateSearchParameter createdAfter)
	{
		this.createdAfter = createdAfter;
	}

	public boolean getSearchEvents()
	{
		return searchEvents;
	}

	public void setSearchEvents(final boolean searchEvents)
	{
		this.searchEvents = searchEvents;
	}

	public boolean getSearchTasks()
	{
		return searchTasks;
	}

	public void setSearchTasks(final boolean searchTasks)
	{
		this.searchTasks = searchTasks;
	}

	public boolean getOnlyNonCompleted()
	{
		return onlyNonCompleted;
	}

	public void setOnlyNonCompleted(final boolean onlyNonCompleted)
	{
		this.onlyNonCompleted = onlyNonCompleted;
	}

	public StringSearchParameter getAny()
	{
		return any;
	}

	/**
	 * Unlike the other setters, the parameter here is not final, but it behaves the same way.
	 */
	public void setAny(StringSearchParameter any)
	{
		this.any = any;
	}
}
