/*
 * Persistent spread record with title, subject, content, expire time and published and hidden
 * flags. Plain setters only assign their field. hide and updateTimestamp each change one field,
 * call markDirty, and then flush. EXPIRE_ORDER sorts these records through SpreadTimeComparator.
 */
package com.norsato.system;

import com.norsato.system.persist.PersistenceSource;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Comparator;
import java.util.Date;

public class StationSpread extends AbstractPersistent {
	/**
	 * One shared comparator instance that sorts the latest expire time first; sorting throws if
	 * any expire time is null.
	 */
	public static final Comparator EXPIRE_ORDER = new SpreadTimeComparator(); 

	private String title;
	private String subject;
	private String content;
	private Date expireTime;
	private boolean published;
	private boolean hidden;
	private Date timestamp;

	public StationSpread(PersistenceSource s, String id) {
		super(s, id);
	}

	public final String getSubject() {
		return subject;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getTitle() {
		return title;
	}
	
	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final Date getExpireTime() {
		return expireTime;
	}

	public final boolean isPublished() {
		return published;
	}

	public final void setPublished(boolean value) {
		this.published = value;
	}

	public final void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final void hide() {
		// Sets the flag, marks the record dirty and flushes it at once, while setHidden only
		// assigns the flag.
		this.hidden = true;
		markDirty();
		flush();
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final void updateTimestamp() {
		this.timestamp = new Date();
		markDirty();
		flush();
	}
	
	/**
	 * Used for display or logging: null fields print as "null", for example "t:c(null)".
	 */
	public String toString() {
		return title + ":" + content + "(" + expireTime + ")";
	}
	
}
