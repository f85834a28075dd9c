package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;

/**
 * basic IDpair interface
 * 
 */
public interface IIdPair extends Serializable {

	/**
	 * gets the id
	 * 
	 * @return
	 */
	Long getId();


	/**
	 * gets the site id
	 * 
	 * @return
	 */
	Integer getSiteId();

    /**
     * Sets the id half of the pair; the site id is left as it is.
     */
    void setId(Long id);

	/**
	 * sets the site id
	 * 
	 * @param siteId
	 */
	void setSiteId(Integer siteId);
}
