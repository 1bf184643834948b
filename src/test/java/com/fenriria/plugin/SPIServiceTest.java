package com.fenriria.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Trace numbers: a three-character code, a dash and a seven-digit counter that wraps past its
 * maximum.
 */
class SPIServiceTest {

	@Test
	void traceNumberFormatAndWrap() {
		SPIService spi = new SPIService();
		assertEquals("AB -0000001", spi.getNewTraceNumber("AB"));
		assertEquals("CON-0000002", spi.getNewTraceNumber("CONNECTOR"));
		assertEquals("SMN-0000003", spi.getNewTraceNumber("SMN"));

		spi.trGen.value = 9999998;
		assertEquals("P1 -9999998", spi.getNewTraceNumber("P1"));
		assertEquals("P1 -9999999", spi.getNewTraceNumber("P1"));
		assertEquals("P1 -0000001", spi.getNewTraceNumber("P1"));
		assertEquals("P1 -0000002", spi.getNewTraceNumber("P1"));
	}
}
