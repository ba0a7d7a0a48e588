package com.belnonex.fit.jpos.util.fp510;

/**
 * Queue of SendReamainQueueData entries.
 * This class has the same queue function as the Queue class.
 * It has no queue of its own; it uses the inherited Queue vector.
 */


public class AsyncCheckQueue extends Queue {

	/**
	 * Constructor
	 */

	public AsyncCheckQueue() {
		super();
	}

	/**
	 * Removes only the first entry whose OutputID matches, then stops; later duplicates stay
	 * queued. An entry of another type stops the search without removing anything.
	 */
	public synchronized void ClearRemainData(long OutputID){
	    
		SendReamainQueueData  srq;
		int qSize=0;
		int i=0;

		qSize=this._queue.size();
		if(qSize <= 0){
			return;
		}

		for(i=0;i<qSize;i++){
			/* Surrounded Exception */
			try{
				srq=(SendReamainQueueData)_queue.elementAt(i);
			}catch(Exception e){
				return;
			}
			if(srq.OutputID == OutputID){
				this._queue.removeElementAt(i);
				return;
			}
		}

		return;
	}

	/**
	 * Returns true only if a matching entry was found and its SendTime replaced; false for an
	 * empty queue, no match, or an entry of another type reached before a match.
	 */
	public synchronized boolean resetSendTimeout(long OutputID,long sendTimeout){
	    
		SendReamainQueueData  srq;
		int qSize=0;
		int i=0;
		qSize=this._queue.size();

		if(qSize <= 0){
			return false;
		}
		for(i=0;i<qSize;i++){
			/* Surrounded Exception */
			try{
				srq=(SendReamainQueueData)_queue.elementAt(i);
			}catch(Exception e){
				return false;
			}
			if(srq.OutputID == OutputID){
				srq.SendTime=sendTimeout;
				return true;
			}
		}
		return false;
	}

}
