/*
 * Checks the error messages for a malformed .sal file and for missing .sal and hash-table
 * resources.
 */
package org.galvirio.sal.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.galvirio.sal.example.Example;
import org.junit.jupiter.api.Test;

class SALKafkaSALFileReaderTest {

    @Test
    void badLineIsNamedByItsLineNumber() {
        // The line error is the cause of the thrown RuntimeException. The third line of /bad.sal
        // is the one that fails.
        RuntimeException x = assertThrows(RuntimeException.class, () -> new SALKafkaSALFileReader(Example.class, "/bad.sal"));
        assertEquals("Error reading line 3: command org.galvirio.sal.example.DemoStopCommand", x.getCause().getMessage());
    }

    @Test
    void missingResourcesAreNamed() {
        // A missing .sal resource puts the message on the RuntimeException itself, not on its
        // cause.
        RuntimeException x = assertThrows(RuntimeException.class, () -> new SALKafkaSALFileReader(Example.class, "/Missing.sal"));
        assertEquals("Error reading resource: /Missing.sal", x.getMessage());
        // A missing hash table fails as a checked IOException instead.
        IOException hashTable = assertThrows(IOException.class, () -> SALKafkaHashTable.read("Missing"));
        assertEquals("Hash table not found /avro/Missing_hash_table.properties", hashTable.getMessage());
    }
}
