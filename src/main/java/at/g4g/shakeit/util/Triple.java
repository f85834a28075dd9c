package at.g4g.shakeit.util;

import java.io.Serializable;

/**
 * A three component tuple.
 */
public class Triple<F, S, T> implements Serializable{
    
	/**
	 * Keep this value unchanged, or instances serialized before cannot be read back.
	 */
	private static final long serialVersionUID = -7106582736916721187L;
	
	/** The first value. */
	public final F first;
    
	/** The second value. */
	public final S second;
    
	/** The third value. */
	public final T third;

    /**
     * Creates a new tuple of three values.
     *
     * @param first the first value
     * @param second the second value
     * @param third the third value
     */
    public Triple(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Triple)) return false;
        Triple<F, S, T> p;
        try {
            p = (Triple<F, S, T>) o;
        } catch (ClassCastException e) {
            return false;
        }
        // All three components must be non-null, for equals here and for hashCode.
        return first.equals(p.first) && second.equals(p.second) && third.equals(p.third);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 17;
        hash = hash * 31 + first.hashCode();
        // For component hash codes 1, 2 and 3: ((17 * 31 + 1) * 31 + 2) * 31 + 3 = 507473.
        hash = (31 * hash) + second.hashCode();
        hash = (31 * hash) + third.hashCode();
        return hash;
    }

	/**
	 * Creates a new tuple.
	 *
	 * @param <A> the first value type
	 * @param <B> the second value type
	 * @param <C> the third value type
	 * @param a the first value
	 * @param b the second value
	 * @param c the third value
	 * @return the new tuple
	 */
	public static <A, B, C> Triple<A, B, C> of(A a, B b, C c) {
		return new Triple<A, B, C>(a, b, c);
	}
}
