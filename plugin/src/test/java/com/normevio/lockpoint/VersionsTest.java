package com.normevio.lockpoint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionsTest {

    @Test
    void comparesEachPartAsANumber() {
        assertTrue(Versions.isVersionAtLeast("7.13.0", "7.2.5"));
        assertFalse(Versions.isVersionAtLeast("7.2.5", "7.13"));
        assertTrue(Versions.isVersionAtLeast("8.5", "8.5.0"));
        assertTrue(Versions.isVersionAtLeast("9.0.0-rc1", "9.0"));
        assertTrue(Versions.parse("4.1.9").isBefore(Versions.parse("4.2")));
        assertFalse(Versions.parse("4.2").isBefore(Versions.parse("4.2.0")));
    }

    @Test
    void refusesATextThatIsNoVersion() {
        assertThrows(IllegalArgumentException.class, () -> Versions.isVersionAtLeast("v1.2", "1.0"));
    }
}
