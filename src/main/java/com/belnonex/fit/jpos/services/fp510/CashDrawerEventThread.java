/*
 * Runs a background loop that turns drawer status events from a per-device DrawerEventQueue into
 * StatusUpdateEvents sent through the JavaPOS callbacks. It keeps the opened flag on the
 * FP510CashDrawer service and the status stored in the queue in step. When status capability is
 * on, start-up drains the queue, reports the current state once, and then takes one event per pass
 * until the stop flag is set. setFP510CashDrawerService must be called before start, because run
 * uses that service from its first step.
 */
package com.belnonex.fit.jpos.services.fp510;

import com.belnonex.fit.jpos.util.fp510.DrawerEventQueue;
import com.belnonex.fit.jpos.util.fp510.Queue;

import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class CashDrawerEventThread extends Thread implements JposConst,  CashDrawerConst
{
	private EventCallbacks _eventCallback = null;										// Event callbacks.
	private Queue _eventQueue = null;													// Event Queue.
	private FP510CashDrawer _cd = null;													// Service Control Program.
	private DrawerEventQueue _dwQueue = null;											// Drawer Event Queue

	/**
	 * Both flags are read and written only through synchronized accessors, so a stop or freeze set
	 * from another thread is seen by the loop on its next pass.
	 */
	private boolean isthreadStop = false;												// Service Control Flag.
	private boolean isFreezeEvents = false;												// Service Control Flag. 
	private boolean isCapStatus;
	
	private int iD;

	public CashDrawerEventThread(EventCallbacks e, boolean status, int deviceID)
	{
		_eventCallback = e;
		isCapStatus = status;
		iD = deviceID;
		_eventQueue = new Queue();
		// The queue is looked up by device ID, and the stored drawer status read at start-up comes
		// from it.
		_dwQueue = DrawerEventQueue.getInstance(iD);
	}

	synchronized public void setFP510CashDrawerService(FP510CashDrawer fpCD)
	{
		_cd = fpCD;
	}

	synchronized private boolean getThreadStopFlag()
	{
		return isthreadStop;
	}
	
	synchronized public void setThreadStopFlag(boolean value)
	{
		isthreadStop = value;
	}

	synchronized private boolean getFreezeEvents()
	{
		return isFreezeEvents;
	}

	synchronized public void setFreezeEvents(boolean value)
	{
		isFreezeEvents = value;
	}

	public void run()
	{
		Object je = null;				
		
		int		status=0;
		
		//Drawer Open or Close Check
		if(isCapStatus)
		{
			// Only the last queued status is acted on, and only an open status fires an event from
			// the queue. A closed status just updates both flags.
			if(!_dwQueue.isEmpty())
	        {
				// Only the most recent queued status counts
				while(!_dwQueue.isEmpty())
				{
	        		je =  _dwQueue.deQueue();
					status = ((StatusUpdateEvent)je).getStatus();				
				}
	        	if(status == CASH_SUE_DRAWEROPEN)
				{
					_cd.setDrawerOpened(true);
					_dwQueue.setDrawerStatus(true);
					_eventCallback.fireStatusUpdateEvent((StatusUpdateEvent)je);					
				}
	        	else
	        	{
	        		_cd.setDrawerOpened(false);
					_dwQueue.setDrawerStatus(false);
	        	}
	        }
			else if(_dwQueue.getDrawerStatus() == true) 
        	{
        		_cd.setDrawerOpened(true);
        		_eventCallback.fireStatusUpdateEvent(new StatusUpdateEvent(this,CASH_SUE_DRAWEROPEN));				
        	}
        	else
        	{
        		_cd.setDrawerOpened(false);
				_eventCallback.fireStatusUpdateEvent(new StatusUpdateEvent(this,CASH_SUE_DRAWERCLOSED));				
        	}
		}
		while( !getThreadStopFlag())
		{
			// While events are frozen, nothing is dequeued, so events wait in the queue until
			// freezing ends.
			if(!getFreezeEvents())
			{
				//Drawer Open or Close Check
				if(isCapStatus)
				{
					try
                    {
						if(!_dwQueue.isEmpty())
        	            {
							je =  _dwQueue.deQueue();
							try
	                        {						
								// A queued object that is not a StatusUpdateEvent throws
								// ClassCastException here. It is caught below and dropped, and the
								// loop goes on.
								status = ((StatusUpdateEvent)je).getStatus();
								
								// Events fire only on a change against the service flag. For
								// example, with the flag false, an open event sets it true and
								// fires; a second open event only updates the stored status.
								if(_cd.getDrawerOpened() == false && status == CASH_SUE_DRAWEROPEN)
								{
			                        _cd.setDrawerOpened(true);
			                        _dwQueue.setDrawerStatus(true);
									try
									{
										Thread.sleep(1);
									}
									catch(Exception ex)
									{
									}
									_eventCallback.fireStatusUpdateEvent((StatusUpdateEvent)je);
								}
								else if(status == CASH_SUE_DRAWEROPEN)
								{
									_dwQueue.setDrawerStatus(true);
								}
								if(_cd.getDrawerOpened() == true && status == CASH_SUE_DRAWERCLOSED)
								{
									_cd.setDrawerOpened(false);
									_dwQueue.setDrawerStatus(false);
									_eventCallback.fireStatusUpdateEvent((StatusUpdateEvent)je);
								}
								else if(status == CASH_SUE_DRAWERCLOSED)
								{
									_dwQueue.setDrawerStatus(false);
								}
							}
	                        catch (Exception e)
	                        {
	                        }
						}
	                }
					catch (Exception e)
					{
					}
                }
			}
			try
			{
				// The 100 ms pause paces polling and is skipped only while this thread's own event
				// queue holds items.
				if(_eventQueue.isEmpty())
					Thread.sleep(100);
			}
			catch(Exception e){}
		}
	}
}
