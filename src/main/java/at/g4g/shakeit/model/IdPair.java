/*
 * A mutable pair of a nullable id and site id, set together by the constructor or one at a time
 * through the setters. FileWithInformation keeps two of these pairs in step with its scalar file
 * and owner ids.
 */
package at.g4g.shakeit.model;

import at.g4g.shakeit.interfaces.classes.IIdPair;

import java.io.Serializable;

public class IdPair implements IIdPair, Serializable{

	private Long id;
	private Integer siteId;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Integer getSiteId() {
		return siteId;
	}

	@Override
	public void setSiteId(Integer siteId) {
		this.siteId = siteId;
	}

	public IdPair(Long id, Integer siteId) {
		super();
		this.id = id;
		this.siteId = siteId;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Expects obj to be a non-null IdPair, because it is cast directly. Each part counts as
		// equal when both values are null or when equals holds, so for example (5, null) equals
		// (5, null).
		IdPair other = (IdPair)obj;
		return (this.getId() == null ? other.getId() == null : this.getId().equals(other.getId()))
				&& (this.getSiteId() == null ? other.getSiteId() == null : this.getSiteId().equals(other.getSiteId()));
	}

}
