/*
 * Runtime annotation carrying a list of message numbers, empty by default.
 */
package com.fenriria.core.pmo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PathwayMessageHandler {

	/*
	 * Handler Annotation.
	 */
	String[] messageNo() default {};
}
