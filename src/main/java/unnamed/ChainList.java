/*
 * Keeps a doubly linked chain of ChainNode objects, tracking head, tail and a count, and rewrites
 * the nodes' own links on append, remove and clear. sortedBy walks the chain from head and returns
 * the nodes ranked by a Scorer.
 */
package unnamed;

import java.util.Vector;

public final class ChainList {

    private ChainNode head;
	private ChainNode tail;
	private int size;


    public final ChainNode getHead() {
        return head;
    }


    /**
     * Insertion sort into two parallel Vectors, highest score first, with nodes scoring 0 left
     * out. A node goes before the first entry it ties or beats, so among equal scores the later
     * node comes first: scores 5, 3, 5 give node three, node one, node two.
     */
    public final Vector sortedBy( Scorer scorer ) {
        Vector scores = new Vector();
        Vector result = new Vector();

        for( ChainNode node = head; node != null; node = node.getNext() ) {
            int score = scorer.score( node );
            if( score == 0 ) continue;

            boolean added = false;
            Integer scoreObj = new Integer( score );

            for( int j = 0; j < scores.size(); j++ ) {
                if( score >= ((Integer)scores.elementAt( j )).intValue() ) {
                    scores.insertElementAt( scoreObj, j );
                    result.insertElementAt( node, j );
                    added = true;
                    break;
                }
            }

            if( !added ) {
                scores.addElement( scoreObj );
                result.addElement( node );
            }
        }

        return result;
    }


    /**
     * The node's next link is cleared in both branches, so the appended node ends the chain.
     */
    public final void append( ChainNode node ) {
        if( node == null ) return;
        if( head == null ) {
            tail = head = node;
            node.setPrev( null );
            size = 1;
        } else {
            node.setPrev( tail );
            tail.setNext( node );
            tail = node;
            size++;
        }
        node.setNext( null );
    }


    /**
     * node must belong to this list, since size drops unconditionally.
     */
    public final void remove( ChainNode node ) {
        if( node == head ) head = node.getNext();
        if( node == tail ) tail = node.getPrev();
        if( node.getPrev() != null ) node.getPrev().setNext( node.getNext() );
        if( node.getNext() != null ) {
            node.getNext().setPrev( node.getPrev() );
            node.setNext( null );
        }
        node.setPrev( null );
        size--;
    }


    public final void clear() {
        ChainNode node = head;
        while( node != null ) {
            node.setPrev( null );
            node = node.getNext();
        }
        head = null;
        tail = null;
        size = 0;
    }
    
}
