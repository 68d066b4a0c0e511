/*
 * Pins isNewerVersion: dotted parts compare as numbers, so 1.10 beats 1.9, while a trailing .0, an
 * older version, or a suffixed, non-numeric or null first argument gives false.
 */
package com.cat.enchantlimit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {
    @Test
    void newerVersionComparesDottedNumbers() {
        UpdateChecker checker = new UpdateChecker(null, 0, "enchant-limit", List.of("paper"));
        assertTrue(checker.isNewerVersion("1.10", "1.9"));
        assertTrue(checker.isNewerVersion("1.0.10", "1.0.9"));
        assertFalse(checker.isNewerVersion("1.2", "1.2.0"));
        assertFalse(checker.isNewerVersion("1.0.9", "1.1"));
        assertFalse(checker.isNewerVersion("1.2-beta", "1.1"));
        assertFalse(checker.isNewerVersion("unknown", "0"));
        assertFalse(checker.isNewerVersion(null, "0"));
    }
}
