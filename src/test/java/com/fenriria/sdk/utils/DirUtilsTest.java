/*
 * Checks that deleteEmptyFolder returns true for a relative path that does not exist.
 */
package com.fenriria.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DirUtilsTest {

	@Test
	void aMissingFolderWithoutParentLeavesNothingToDelete() {
		assertTrue(DirUtils.deleteEmptyFolder("no-such-folder"));
	}
}
