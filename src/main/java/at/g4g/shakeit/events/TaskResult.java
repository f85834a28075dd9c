/*
 * Mutable result carrier with no constructor logic: each field starts at its Java default (false,
 * 0 or null) and changes only through its setter, so a reader sees whatever the producing task
 * chose to set and nothing else. No setter checks or copies its argument; lists and objects are
 * held by reference, so changes the caller makes after setting them show through the getters.
 */
package at.g4g.shakeit.events;

import android.content.Intent;

import at.g4g.shakeit.core.ShakeItResult;
import at.g4g.shakeit.model.ContactNotificationSettings;
import at.g4g.shakeit.model.LookAroundSettings;
import at.g4g.shakeit.model.Profile;
import at.g4g.shakeit.model.ShakeSettings;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.Triple;

import java.util.ArrayList;

/**
 * Outcome of one ShakeItService task, posted on the EventBus. The count is the task id, active
 * means the task succeeded; the other fields carry what a task hands back.
 */
public class TaskResult {

	/**
	 * Stays 0 when a producer never calls setCount, so a result without an id reads as task 0.
	 */
	private int count;
	private boolean active;
	private boolean done;
	private boolean enabled;
	private boolean pending;
	private boolean verdict;
	private int code;
	private long timestamp;
	private String title;
	/**
	 * Null unless the task stored a failure; active and error are independent, so both can be set
	 * at once.
	 */
	private Exception error;
	private User extra;
	private Intent intent;
	private Profile profile;
	private ShakeItResult result;
	private ShakeSettings shakeSettings;
	private LookAroundSettings lookAroundSettings;
	/**
	 * Held by reference: the getter returns the same list object that was set, not a copy.
	 */
	private ArrayList<ContactNotificationSettings> contactNotificationSettings;
	/**
	 * Entries are stored as given; the list keeps any duplicate or null entries.
	 */
	private ArrayList<Triple<Integer, Long, Integer>> interactions;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Setting active leaves error and pending unchanged; a producer must set each flag it needs.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setVerdict(boolean verdict) {
		this.verdict = verdict;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}

	public User getExtra() {
		return extra;
	}

	public void setExtra(User extra) {
		this.extra = extra;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public void setResult(ShakeItResult result) {
		this.result = result;
	}

	public ShakeSettings getShakeSettings() {
		return shakeSettings;
	}

	public void setShakeSettings(ShakeSettings shakeSettings) {
		this.shakeSettings = shakeSettings;
	}

	public LookAroundSettings getLookAroundSettings() {
		return lookAroundSettings;
	}

	public void setLookAroundSettings(LookAroundSettings lookAroundSettings) {
		this.lookAroundSettings = lookAroundSettings;
	}

	public ArrayList<ContactNotificationSettings> getContactNotificationSettings() {
		return contactNotificationSettings;
	}

	public void setContactNotificationSettings(ArrayList<ContactNotificationSettings> contactNotificationSettings) {
		this.contactNotificationSettings = contactNotificationSettings;
	}

	public void setInteractions(ArrayList<Triple<Integer, Long, Integer>> interactions) {
		this.interactions = interactions;
	}
}
