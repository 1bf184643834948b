/*
 * Checked IOException subtype for message format errors, with an optional detail message.
 */
package com.fenriria.core.pmo;

import java.io.IOException;

public class PathwayMessageFormatException extends IOException {

	public PathwayMessageFormatException()
	{
	}
	public PathwayMessageFormatException(String msg) {
        super(msg);
    }
}
