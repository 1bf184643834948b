package com.fenriria.decoder;

/**
 * 디코딩 접수 가능 여부
 * 
 */
public interface Acceptable {
	
	public boolean acceptable();
}
