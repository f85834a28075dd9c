/*
 * Holds notification settings: a type among three public int codes, an optional sound name and
 * volume, optional start and end times, and a boolean limitByTime. The constructor puts every
 * field into a known state: type TYPE_NOTIFY (2), sound and times null, and limitByTime false.
 * setType stores any int without checking it against the three codes.
 */
package at.g4g.shakeit.model;

public class NotificationSettings {
	
	public static int TYPE_SILENT = 1;
	public static int TYPE_NOTIFY = 2;
	public static int TYPE_ALARM = 3;
	
	int type;
	String soundName;
	Integer soundVolume;
	
	Integer startTime, endTime;
	boolean limitByTime;
	
	public NotificationSettings() {
		this.setType(TYPE_NOTIFY);
		this.setSoundName((String)null);
		this.setSoundVolume((Integer)null);
		// startTime and endTime are left null here, and nothing in this class relates them to
		// limitByTime or fixes their units.
		this.setStartTime(null);
		this.setEndTime(null);
		this.setLimitByTime(false);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getSoundName() {
		return soundName;
	}

	public void setSoundName(String soundName) {
		this.soundName = soundName;
	}

	public Integer getSoundVolume() {
		return soundVolume;
	}

	public void setSoundVolume(Integer soundVolume) {
		this.soundVolume = soundVolume;
	}

	public Integer getStartTime() {
		return startTime;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public Integer getEndTime() {
		return endTime;
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
	}


	public boolean isLimitByTime() {
		return limitByTime;
	}


	public void setLimitByTime(boolean limitByTime) {
		this.limitByTime = limitByTime;
	}
	
	
}
