package com.ixtenix.engine;

/**
 * An action the engine may run while the character is idle.
 */
public interface IdleAction {
}
