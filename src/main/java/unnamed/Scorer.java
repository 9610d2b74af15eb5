/*
 * Ranks an object for ChainList.sortedBy: higher first, and zero leaves it out.
 */
package unnamed;

public interface Scorer {
    
    public int score( Object obj );

}
