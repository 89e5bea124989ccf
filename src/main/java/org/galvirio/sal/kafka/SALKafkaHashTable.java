/*
 * Loads one CSC's properties table from the classpath when it is read and answers lookups by SAL
 * class name. The key xmlVersion holds the XML version.
 */
package org.galvirio.sal.kafka;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The revision codes of a CSC's topics and its XML version, read from the classpath resource
 * /avro/&lt;cscName&gt;_hash_table.properties.
 */
class SALKafkaHashTable {

    private final Properties properties;

    private SALKafkaHashTable(Properties properties) {
        this.properties = properties;
    }

    static SALKafkaHashTable read(String cscName) throws IOException {
        String resource = "/avro/" + cscName + "_hash_table.properties";
        try (InputStream in = SALKafkaHashTable.class.getResourceAsStream(resource)) {
            // getResourceAsStream gives null for a missing resource. That becomes an IOException
            // naming the path, e.g. /avro/Missing_hash_table.properties.
            if (in == null) {
                throw new IOException("Hash table not found " + resource);
            }
            Properties properties = new Properties();
            properties.load(in);
            return new SALKafkaHashTable(properties);
        }
    }

    /**
     * Null when the table has no entry for this class name.
     */
    String getRevCode(String salClass) {
        return properties.getProperty(salClass);
    }

    String getXmlVersion() {
        return properties.getProperty("xmlVersion");
    }
}
