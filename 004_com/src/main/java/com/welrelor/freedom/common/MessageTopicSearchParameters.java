/*
 * Bundles the criteria of a topic search: string parameters for author, subject and body, and two
 * date parameters. The constructor stores all five exactly as given, and nothing here rejects null
 * for any of them.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * A class that contains some messageTopicSearchParameters.
 */
public class MessageTopicSearchParameters implements Serializable
{
	public StringSearchParameter author;
	public StringSearchParameter subject;
	public StringSearchParameter body;
    public DateSearchParameter date1;
    public DateSearchParameter date2;

    public MessageTopicSearchParameters(
		StringSearchParameter author,
		StringSearchParameter subject,
		StringSearchParameter body,
		DateSearchParameter date1,
		DateSearchParameter date2)
        {
            this.author = author;
            this.subject = subject;
            this.body = body;
            this.date1 = date1;
            this.date2 = date2;
        }
}
