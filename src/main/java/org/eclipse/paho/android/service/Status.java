package org.eclipse.paho.android.service;

/**
 * A status indicating whether the result of an operation succeeded or failed
 */
enum Status {
	/** The operation succeeded */
	OK,
	/** The operation failed */
	ERROR,
	/** The operation's status is unknown */
	NO_RESULT,
}
