/*
 * Single-method contract that activities implement to free what they hold when they are torn down.
 */
package com.belrorio.texttemplates;

public interface ActivityDynamics {
	void releaseResources();
}
