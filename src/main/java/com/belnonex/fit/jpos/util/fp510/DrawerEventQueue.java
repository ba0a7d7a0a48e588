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
     * @param search Port Number
     * @return DrawerEventQueue 
     */
    public static DrawerEventQueue getInstance(int search) {
        if (--search < 0 || search >= _deQueue.length) {
            search = 0;
        }
        if (_deQueue[search] == null) {
            _deQueue[search] = new DrawerEventQueue();
        }
        return _deQueue[search];
    }

    /**
     * Clear event queue.
     *
     * @param search Port Number
     */
    public synchronized void clearQueue(int search) {
        // Clears the queue of the given port, not necessarily this instance; the same 1-based
        // mapping with fallback to slot 0 applies.
        if (--search < 0 || search >= _deQueue.length) {
            search = 0;
        }
        // Assumes getInstance has already created that slot; an unused slot is null here.
        while (!_deQueue[search].isEmpty()) {
            _deQueue[search].deQueue();
        }
    }

}
