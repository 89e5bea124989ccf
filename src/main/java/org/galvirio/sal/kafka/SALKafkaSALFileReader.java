/*
 * Parses a .sal resource into SALKafkaObject entries and indexes them for lookup by Java class and
 * by Avro schema. The first meaningful line names the csc and loads its hash table. Each later
 * line becomes an object sorted into commands, events (states included) or telemetry. After
 * parsing, an ack entry is built from a fixed token line, and the commands are sorted by SAL class
 * and numbered from 1; all lists and maps are filled only in the constructor.
 */
package org.galvirio.sal.kafka;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;

public class SALKafkaSALFileReader {

    private static final Logger LOG = Logger.getLogger(SALKafkaSALFileReader.class.getName());
    private final List<SALKafkaObject> commands = new ArrayList<>();
    private final List<SALKafkaObject> events = new ArrayList<>();
    private final List<SALKafkaObject> telemetry = new ArrayList<>();
    /**
     * Keyed by the simple-class token; a duplicate key keeps the last entry read.
     */
    private final Map<String, SALKafkaObject> simpleSALClassNameToObjectMap = new HashMap<>();
    /**
     * Keyed by Avro full schema name, so a received record can be matched back to its entry;
     * duplicates also keep the last.
     */
    private final Map<String, SALKafkaObject> schemaToObjectMap = new HashMap<>();
    private String cscName;
    private SALKafkaHashTable hashTable;
    private SALKafkaObject ackObject;

    /**
     * Read a "*.sal" file as a resource.
     *
     * @param c the Class providing the context in which to read the
     *          resource.
     * @param resource the resource name of the file.
     */
    SALKafkaSALFileReader(Class c, String resource) {

        // A missing resource makes getResourceAsStream return null and the reader constructor
        // throw NullPointerException, which is caught below and rethrown as a RuntimeException.
        try (BufferedReader salFile = new BufferedReader(new InputStreamReader(c.getResourceAsStream(resource)))) {
            init(salFile);
            LOG.log(Level.INFO, "Reading resource: {0} for {1}", new Object[]{resource, cscName});
            // The ack entry is built after init because its SAL class needs cscName, e.g. csc
            // "cam" gives "cam.ackcmd"; it goes into both maps but into none of the lists.
            String ackTokens = "ack org.galvirio.sal.kafka.SALKafkaAck " + cscName + ".ackcmd int ack int error java.lang.String result java.lang.String identity int origin int cmdtype double timeout";
            ackObject = createSALObject(ackTokens.split(" "));
            // Sorting before numbering makes a command's index depend on its SAL class name rather
            // than its position in the file; e.g. classes "c.b" and "c.a" get indexes 2 and 1.
            Collections.sort(commands, (SALKafkaObject o1, SALKafkaObject o2) -> o1.getSalClass().compareTo(o2.getSalClass()));
            for (int index = 0;index < commands.size();index++) {
                SALKafkaObject command = commands.get(index);
                command.setIndex(index + 1);
            }
        } catch (IOException | NullPointerException x) {
            LOG.log(Level.SEVERE, "Error reading resource: " + resource, x);
            throw new RuntimeException("Error reading resource: " + resource, x);
        }
    }

    /**
     * Initialize this object from a SALFile
     *
     * @param salFile      the reader of a <code>.sal</code> file.
     * @throws IOException          if there is a problem reading the file.
     * @throws SecurityException
     * @throws IllegalArgumentException
     */
    private void init(BufferedReader salFile) throws IOException, SecurityException, IllegalArgumentException {
        String line;
        boolean firstLine = true;
        int n = 1;
        while ((line = salFile.readLine()) != null) {
            try {
                line = line.trim();
                //Ignore comment and blank lines.
                if (!line.startsWith("#") && line.length() != 0) {
                    if (firstLine) {
                        // The first line has the csc name
                        cscName = line.substring(line.lastIndexOf('_') + 1);
                        // Must run before any object line, since each SALKafkaObject reads its
                        // revision code from this table.
                        hashTable = SALKafkaHashTable.read(cscName);
                        firstLine = false;
                    } else {

                        String[] split = line.split("\\s+");
                        // A line needs three header tokens plus complete type/name pairs; "command
                        // Foo c.x int" has 4 tokens and is rejected.
                        if (split.length < 3 || ((split.length - 3) % 2 != 0)) {
                            throw new IOException("Bad line: " + line);
                        }
                        createSALObject(split);
                    }
                }
            } catch (IOException x) {
                // n counts every physical line from 1, comments and blanks included, so the
                // message points at the file line. Only IOExceptions are wrapped; other exceptions
                // propagate unchanged.
                throw new IOException(String.format("Error reading line %d: %s", n, line), x);
            }
            n++;
        }
    }

    private SALKafkaObject createSALObject(String[] tokenizedLine) throws IOException {
        try {
            SALKafkaObject salObject = new SALKafkaObject(tokenizedLine, hashTable, cscName);
            // ACK entries are still put into the maps below but are kept out of all three lists.
            switch (salObject.getType()) {
                case COMMAND:
                    commands.add(salObject);
                    break;
                case EVENT:
                case STATE:
                    events.add(salObject);
                    break;
                case TELEMETRY:
                    telemetry.add(salObject);
                    break;
                case ACK:
                    break;
                default:
                    throw new IOException("Unsupported type " + salObject.getType());
            }
            simpleSALClassNameToObjectMap.put(salObject.getSimpleSALClass(), salObject);
            schemaToObjectMap.put(salObject.getSchema().getFullName(), salObject);

            return salObject;
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Error parsing SALFile", ex);
        }
    }

    List<SALKafkaObject> getCommands() {
        return commands;
    }

    List<SALKafkaObject> getEvents() {
        return events;
    }

    List<SALKafkaObject> getTelemetry() {
        return telemetry;
    }

    String getCscName() {
        return cscName;
    }

    SALKafkaObject getSALObject(Class aClass) {
        // Looks up by canonical name, which must equal the simple-class token from the file; a
        // miss logs a warning and returns null.
        SALKafkaObject salKafkaObject = simpleSALClassNameToObjectMap.get(aClass.getCanonicalName());
        if (salKafkaObject == null) {
            LOG.log(Level.WARNING, "Did not find object for {0} in {1}", new Object[]{aClass.getCanonicalName(), cscName});
        }
        return salKafkaObject;
    }

    SALKafkaObject getAckObject() {
        return ackObject;
    }

    SALKafkaObject findObjectForSchema(Schema schema) {
        return schemaToObjectMap.get(schema.getFullName());
    }

    String getXMLVersion() {
        return hashTable.getXmlVersion();
    }

}
