package at.g4g.shakeit.model;

import java.util.Date;

/**
 * Plain holder. The setters accept any value, and text and date may be null.
 */
public class IncomingRequest {
	long id;
	int type;
	String text;
	Date date;
	
	public IncomingRequest(long id,int type,String text,Date date) {
		this.setId(id);
		this.setType(type);
		this.setText(text);
		this.setDate(date);
	}
	
	public void setId(long id) {
		this.id= id;
	}
	public long getId() {
		return id;
	}
	
	public void setType(int type) {
		this.type= type;
	}
	public int getType() {
		return type;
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
