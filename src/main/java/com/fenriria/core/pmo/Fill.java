/*
 * Names four fill modes: spaces or zeros, spaces only, zeros only, nulls.
 */
package com.fenriria.core.pmo;

public enum Fill {
	ALL_SPACES_ZEROS,
	ALL_SPACES,
	ALL_ZEROS,
	ALL_NULLS
}
