/*
 * Serializable base for plain message objects; prettyPrint writes the object's fields, read by
 * reflection, to standard output without a newline.
 */
package com.fenriria.core.pmo;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 전문 오브젝트
 */
public abstract class ObjectTopMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ObjectTopMessage()
	{				
	}
	
	public void prettyPrint() {
		System.out.print(ToStringBuilder.reflectionToString(this));
	}
}
