/*
 * A double-ended list built on a Vector, with every method synchronized on the queue instance.
 * Items normally enter at the tail with enQueue and leave at the head with deQueue, while
 * enQueueHead and deQueueTail work at the opposite ends. Removing from or peeking at an empty
 * queue throws EmptyStackException instead of returning null.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Vector;

public class Queue {
    protected Vector _queue = new Vector();

    public Queue() {}

    // 是否为空
    public synchronized boolean isEmpty() {
        return _queue.isEmpty();
    }

    // 入队列 TAIL
    public synchronized void enQueue(Object obj) {
        _queue.addElement(obj);
    }

    public synchronized Object deQueue() throws EmptyStackException 
    {

        // isEmpty takes the same lock again, which Java allows because monitors are reentrant.
        if (isEmpty()) {
            throw new EmptyStackException();
        }
         
        Object obj = (Object) _queue.elementAt(0);
         
        // Removing index 0 shifts every remaining element down one slot.
        _queue.removeElementAt(0);

        return obj;
    }
    
    // 入队列  HEAD
    public synchronized void enQueueHead(Object obj) {
        // For example, with [A, B], enQueueHead(C) gives [C, A, B], so C is the next item deQueue
        // returns.
        _queue.add( 0 , obj);
    }

    public synchronized Object deQueueTail() throws EmptyStackException {

        if (isEmpty()) {
            throw new EmptyStackException();
        }
        Object obj = _queue.elementAt(_queue.size() -1);

        _queue.removeElementAt(_queue.size() -1);

        return obj;
    }
    

    public synchronized Object peek() throws EmptyStackException {

        if (isEmpty()) {
            throw new EmptyStackException();
        }

        return _queue.elementAt(0);
    }

    /**
     * Get the queue as an Enumeration of Objects.
     *
     * @return an enumeration of Objects. 
     */
    public synchronized Enumeration getEnumeration() 
    {
      return _queue.elements();
    }    
}
