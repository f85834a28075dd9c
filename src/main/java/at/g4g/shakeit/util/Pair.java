package at.g4g.shakeit.util;

import java.io.Serializable;

/**
 * A two components tuple.
 */
public class Pair<F, S> implements Serializable{
    
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 2026738001307933034L;

	/** The first. */
    public final F first;
    
    /** The second. */
    public final S second;

    /**
     * Instantiates a new pair.
     *
     * @param first the first
     * @param second the second
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Pair)) return false;
        Pair<F, S> p;
        try {
            p = (Pair<F, S>) o;
        } catch (ClassCastException e) {
            return false;
        }
        // Both components must be non-null, since equals and hashCode call methods on them and
        // would throw NullPointerException.
        return first.equals(p.first) && second.equals(p.second);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 17;
        // For component hash codes 1 and 2: (17 * 31 + 1) * 31 + 2 = 16370.
        hash = hash * 31 + first.hashCode();
        hash = hash * 31 + second.hashCode();
        return hash;
    }

    /**
     * Creates a new pair.
     *
     * @param <A> the first value type
     * @param <B> the second value type
     * @param a the first value
     * @param b the second value
     * @return the pair
     */
    public static <A, B> Pair<A, B> of(A a, B b) {
        return new Pair<A, B>(a, b);
    }
}
