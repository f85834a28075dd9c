/*
 * Holds one visit entry with a timestamp, rating, score and count, plus a local id that stays null
 * until setId. The setters store their values unchecked.
 */
package at.g4g.shakeit.model;

public class Visit {
	private Long id = null;
	private int rating;
	private int score;
	private long timestamp;
	private int count;

	/**
	 * The constructor takes a Long but setTimestamp takes a long, so passing a null timestamp
	 * throws NullPointerException on unboxing.
	 */
	public Visit(Long timestamp, int rating, int score, int count) {
		this.setTimestamp(timestamp);
		this.setRating(rating);
		this.setScore(score);
		this.setCount(count);

	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long _id) {
		this.id = _id;
	}

	public int getRating() {
		return this.rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getScore() {
		return this.score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
