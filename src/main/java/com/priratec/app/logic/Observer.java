package com.priratec.app.logic;

/**
 * Interface for subscribing to subjects.
 */
public interface Observer {
    /**
     * This method is called when the observed subject was updated.
     */
    public void update();
}
