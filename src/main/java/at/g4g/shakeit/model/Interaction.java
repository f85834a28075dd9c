/*
 * Records one interaction: an id, a numeric type, a date and, optionally, the user and site
 * involved. There are no setters, so values come only from a constructor. The three-argument
 * constructor leaves userId and siteId null, and the no-argument one leaves id and type at 0 and
 * everything else null.
 */
package at.g4g.shakeit.model;

import java.util.Date;

public class Interaction {
	private long id;
	private int type;
	private Date date;
	private Long userId;
	private Integer siteId;
	
	public Interaction(long id, int type, Date date, Long userId, Integer siteId) {
		this.id = id;
		this.type = type;
		this.date = date;
		this.userId = userId;
		this.siteId = siteId;
	}
	
	public Interaction(long id, int type, Date date) {
		this.id = id;
		this.type = type;
		this.date = date;
	}
	
	public Interaction() {}
	
	public long getId() {
		return id;
	}
	
	public int getType() {
		return type;
	}
	
	public Date getDate() {
		return date;
	}
	
	public Long getUserId() {
		return userId;
	}
	
	public Integer getSiteId() {
		return siteId;
	}
	
	
}
