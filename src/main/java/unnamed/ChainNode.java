package unnamed;

/**
 * Links maintained by ChainList. Implementations only store them.
 */
public interface ChainNode {
    
    public ChainNode getNext();

    public void setNext( ChainNode parent );

    public ChainNode getPrev();

    public void setPrev( ChainNode child );

}
