/*
 * Links that ChainList reads and rewrites when it appends, removes or clears nodes.
 */
package unnamed;

public interface ChainNode {
    
    public ChainNode getNext();

    public void setNext( ChainNode next );

    public ChainNode getPrev();

    public void setPrev( ChainNode prev );

}
