/*
 * Declares a logging callback that takes one message string.
 */
package com.fenriria.booster.window.service;

public interface Logger {

	void log(String msg);
	
}
