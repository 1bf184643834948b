/*
 * Runtime annotation for a message field, giving its length, padding side, default fill,
 * dependency member, key flag, comment and position. TopMessage.init uses its presence to build
 * the field format.
 */
package com.fenriria.core.pmo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 전문필드 액노테이션
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface PathwayMessageField {
	
	int length() default 1;

	boolean primitive() default false;

	String depends() default "N/A";

	String defaultFillValue() default " ";

	String pad() default "right";
	
	boolean keyField() default false;
	
	boolean attach() default false;
	
	String comment() default "empty";
	
	int position() default 0;
	
}
