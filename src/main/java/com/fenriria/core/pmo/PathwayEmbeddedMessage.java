/*
 * Runtime marker for a field holding a nested message, read by reflection.
 */
package com.fenriria.core.pmo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PathwayEmbeddedMessage {

}
