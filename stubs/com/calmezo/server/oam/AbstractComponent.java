package com.calmezo.server.oam;

/*
 * Stand-in for com.calmezo.server.oam.AbstractComponent of the SyncML server engine (com.calmezo), which no package registry serves.
 * Base of the components that the engine manages.
 */
public abstract class AbstractComponent {
}
