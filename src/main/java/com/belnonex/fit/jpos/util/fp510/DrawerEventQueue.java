package com.belnonex.fit.jpos.util.fp510;

/**
 * The event queue for the Drawer event.
 */
public class DrawerEventQueue extends Queue {
    /**
     * One queue per port slot; ports 1 to 205 map to slots 0 to 204, and anything else shares slot
     * 0.
     */
    private static DrawerEventQueue[] _deQueue = new DrawerEventQueue[205];
    private boolean drawerStatus = false;

    /**
     * Default constructor.
     */
    private DrawerEventQueue() {
    }

    /**
     * Set status of the drawer.
     * Status is one of the following:
     *  &nbsp;&nbsp;&nbsp;true  DRAWERCLOSED
     *  &nbsp;&nbsp;&nbsp;false DRAWEROPEN
     * @param value drawer status.
     */
    public void setDrawerStatus(boolean value) {
        this.drawerStatus = value;
    }

    /**
     * Get status of drawer.
     * 
     * @return The current drawer status. 
     *  &nbsp;&nbsp;&nbsp;true  DRAWERCLOSED
     *  &nbsp;&nbsp;&nbsp;false DRAWEROPEN
     */
    public boolean getDrawerStatus() {
        return this.drawerStatus;
    }

    /**
     * Gets a DrawerEventQueue instance.
     * 
     * @param portID Port Number
     * @return DrawerEventQueue 
     */
    public static DrawerEventQueue getInstance(int portID) {
        if (--portID < 0 || portID >= _deQueue.length) {
            portID = 0;
        }
        if (_deQueue[portID] == null) {
            _deQueue[portID] = new DrawerEventQueue();
        }
        return _deQueue[portID];
    }

    /**
     * Clear event queue.
     *
     * @param portID Port Number
     */
    public synchronized void clearQueue(int portID) {
        // Clears the queue of the given port, not necessarily this instance; the same 1-based
        // mapping with fallback to slot 0 applies.
        if (--portID < 0 || portID >= _deQueue.length) {
            portID = 0;
        }
        // Assumes getInstance has already created that slot; an unused slot is null here.
        while (!_deQueue[portID].isEmpty()) {
            _deQueue[portID].deQueue();
        }
    }

}
