package com.soltavia.apiarybook;

/**
 *  for comunication between activity and fragment
 */
public interface RefreshListener {
    /**
     * Takes no arguments and returns nothing, so whatever gets reloaded is up to the implementer.
     */
    void refresh();
}
