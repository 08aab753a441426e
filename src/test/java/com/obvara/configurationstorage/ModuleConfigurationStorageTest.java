/*
 * Checks that a configuration loaded through the bridge answers its keys, and that a missing key,
 * or any key asked for before a load, yields an empty string.
 */
package com.obvara.configurationstorage;

import com.obvara.ModuleTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModuleConfigurationStorageTest extends ModuleTestBase {

    @Test
    public void loadedConfigurationAnswersKeysAndMissingKeyIsEmpty() throws Exception {
        loadConfiguration("{\"appsFlyerKey\":\"abc\"}");

        assertEquals("abc", ModuleConfigurationStorage.getValueForKey("appsFlyerKey"));
        assertEquals("", ModuleConfigurationStorage.getValueForKey("missing"));
    }

    @Test
    public void keyAskedBeforeConfigurationArrivesIsEmpty() {
        // The reset in ModuleTestBase ensures that no earlier load leaks into this test.
        assertEquals("", ModuleConfigurationStorage.getValueForKey("appsFlyerKey"));
    }
}
