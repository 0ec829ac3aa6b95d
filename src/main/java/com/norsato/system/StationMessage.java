/*
 * Plain persistent record whose getters and setters only read or assign their field. No setter
 * persists anything, so changes are saved only through updateTimestamp or the inherited methods.
 */
package com.norsato.system;

import com.norsato.system.persist.PersistenceSource;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

/**
 * Persistent station message with an optional start and end time and a read flag.
 */
public class StationMessage extends AbstractPersistent {
	private String title;
	private String content;
	private String author;
	private String extra;
	private boolean read;
	private Date endTime;
	private Date timestamp;
	private Date startTime;
	
	/**
	 * The id goes straight to AbstractPersistent. Every field stays null or false until a setter
	 * runs.
	 */
	public StationMessage(PersistenceSource s, String id) {
		super(s, id);
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(String author) {
		this.author = author;
	}

	public final Date getStartTime() {
		return startTime;
	}

	public final void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public final Date getEndTime() {
		return endTime;
	}

	public final void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public final boolean isRead() {
		return read;
	}

	public final void setRead(boolean read) {
		this.read = read;
	}

	public final String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final void updateTimestamp() {
		// This is the only method here that persists: it stamps the current time and then calls
		// the inherited flush().
		this.timestamp = new Date();
		flush();
	}

}
