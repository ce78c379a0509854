/*
 * Pins the outcome flags of every SaveDataType and the exact-name lookup of TableAction.
 */
package kd.isc.iscb.util.connector;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class SaveDataTypeTest {

    @Test
    public void outcomeFlags() {
        // Looping over values() also checks constants added later: only FAILED may report a fail
        // type, and the constant's name labels any failure.
        for (SaveDataType t : SaveDataType.values()) {
            assertEquals(t == SaveDataType.FAILED, t.isFailType(), t.name());
        }
        assertTrue(SaveDataType.UNKNOWN.isSuccessType());
        assertTrue(SaveDataType.UPDATE.isSuccessType());
        assertFalse(SaveDataType.NOP.isSuccessType());
        assertFalse(SaveDataType.CANCELLED.isSuccessType());
        assertFalse(SaveDataType.EVER_HANDLED.isSuccessType());
    }

    @Test
    public void tableActionFind() {
        assertSame(TableAction._UPSERT, TableAction.find("_UPSERT"));
        assertSame(TableAction._ENTITY_SAVE, TableAction.find("_ENTITY_SAVE"));
        // Lookup is expected to be case-sensitive and to give null, not an exception, for unknown
        // names.
        assertNull(TableAction.find("_upsert"));
        assertNull(TableAction.find("SAVE"));
        assertNull(TableAction.find("_MERGE"));
    }
}
