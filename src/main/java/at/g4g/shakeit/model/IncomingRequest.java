/*
 * Mutable record of a user id, site id, text and date, whose constructor passes every value
 * through its setter.
 */
package at.g4g.shakeit.model;

import java.util.Date;

/**
 * Plain holder. The setters accept any value, and text and date may be null.
 */
public class IncomingRequest {
	long userId;
	int siteId;
	String text;
	Date date;
	
	/**
	 * The ids are primitives, so a boxed null Long or Integer argument throws NullPointerException
	 * on unboxing.
	 */
	public IncomingRequest(long userId,int siteId,String text,Date date) {
		this.setUserId(userId);
		this.setSiteId(siteId);
		this.setText(text);
		this.setDate(date);
	}
	
	public void setUserId(long userId) {
		this.userId= userId;
	}
	public long getUserId() {
		return userId;
	}
	
	public void setSiteId(int siteId) {
		this.siteId= siteId;
	}
	public int getSiteId() {
		return siteId;
	}
	
	public void setText(String text) {
		this.text= text;
	}
	public String getText() {
		return text;
	}
	
	public void setDate(Date date) {
		this.date= date;
	}
	public Date getDate() {
		return date;
	}
	
	
}
