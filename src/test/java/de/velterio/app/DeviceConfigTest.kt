/*
 * Checks resolveConfig: the first URL and credential pair wins only when both are non-blank,
 * otherwise the second pair is used, and isConfigured is false when neither pair is complete.
 */
package de.velterio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceConfigTest {
    @Test fun buildValuesWinOnlyWhenBothAreSet() {
        assertEquals(BackendConfig("https://b", "bc"), resolveConfig("https://b", "bc", "https://s", "sc"))
        assertEquals(BackendConfig("https://s", "sc"), resolveConfig("https://b", "", "https://s", "sc"))
        assertEquals(BackendConfig("https://s", "sc"), resolveConfig(" ", "bc", "https://s", "sc"))
        assertTrue(resolveConfig("", "", "https://s", "sc").isConfigured())
        assertFalse(resolveConfig("", "", null, null).isConfigured())
        assertFalse(resolveConfig("https://b", "", "https://s", null).isConfigured())
    }
}
