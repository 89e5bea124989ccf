/*
 * Describes one message type read from a line of a .sal file and converts between Java objects and
 * Avro GenericRecords for it. The constructor parses the line's kind, class names and field types,
 * then loads the Avro schema that every later step reads. createRecord walks the schema's fields.
 * It takes private_ values from SALKafkaPrivateFields and the rest from same-named fields of the
 * data object, turning enums into 1-based ordinals and Java arrays into Lists.
 * createObjectFromRecord walks the same fields the other way: it pulls out seqNum, origin and
 * identity and passes the others, in schema order, to the first public constructor of the simple
 * class.
 */
package org.galvirio.sal.kafka;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.springframework.beans.PropertyAccessorFactory;

class SALKafkaObject {
    /**
     * Kind of a SAL entry, taken from the first token of a line upper-cased; it decides which
     * reader list receives the object and whether getKey returns a key.
     */
    enum SALType {
        COMMAND, EVENT, STATE, TELEMETRY,ACK;
    }

    private static final Logger LOG = Logger.getLogger(SALKafkaObject.class.getName());
    private final SALType type;
    private final String salClass;
    private final String simpleSALClass;
    private final List<SALObjectField> fields;
    private final String revCode;
    private final String cscName;
    /**
     * 1-based position set by the reader after it sorts the commands; it stays 0 for objects that
     * are never numbered.
     */
    private int index;
    private final boolean buildSchemaOnTheFly = false;
    private final Schema schema;

    /**
     * Tokens are kind, simple Java class name, SAL class name, then type/name pairs, e.g. "event
     * Foo cam.logevent_x int a double[] b" gives two fields. An unknown kind makes valueOf throw
     * IllegalArgumentException, and an odd number of trailing tokens would index past the array
     * end, which the reader's line check prevents.
     */
    SALKafkaObject(String[] tokenizedLine, SALKafkaHashTable hashTable, String cscName) throws ReflectiveOperationException, IOException {
        this.type = SALType.valueOf(tokenizedLine[0].toUpperCase());
        this.simpleSALClass = tokenizedLine[1];
        this.salClass = tokenizedLine[2];
        this.revCode = hashTable.getRevCode(salClass);
        this.cscName = cscName;
        // With only the three header tokens the entry has no fields and uses the immutable empty
        // list.
        if (tokenizedLine.length == 3) {
            fields = Collections.EMPTY_LIST;
        } else {
            fields = new ArrayList<>();
            for (int i = 3; i < tokenizedLine.length; i += 2) {
                Class fieldType = parseFieldType(tokenizedLine[i]);
                String fieldName = tokenizedLine[i + 1];
                fields.add(new SALObjectField(fieldName, fieldType));
            }
        }
        // Runs last because building a schema from the parsed fields needs fields and salClass
        // set; the schema fixes the field order that both createRecord and createObjectFromRecord
        // follow.
        schema = computeSchema(buildSchemaOnTheFly,cscName);
    }

    /**
     * Get the Java Class that corresponds to a type in a SAL file.
     *
     * @param typeString the type from the SAL file.
     * @return the Java Class the corresponds to the type.
     * @throws ClassNotFoundException if the type is unknown or unsupported.
     */
    private Class parseFieldType(String typeString) throws ClassNotFoundException {
        Class c;
        // A trailing "[]" is stripped first, so "float[]" resolves to float[].class while "float"
        // resolves to float.class.
        boolean isArray = typeString.endsWith("[]");
        if (isArray) {
            typeString = typeString.substring(0, typeString.length() - 2);
        }
        switch (typeString) {
            case "boolean":
                c = isArray ? boolean[].class : boolean.class;
                break;
            case "int":
                c = isArray ? int[].class : int.class;
                break;
            case "short":
                c = isArray ? short[].class : short.class;
                break;
            case "long":
                c = isArray ? long[].class : long.class;
                break;
            case "float":
                c = isArray ? float[].class : float.class;
                break;
            case "double":
                c = isArray ? double[].class : double.class;
                break;
            case "byte":
                c = isArray ? byte[].class : byte.class;
                break;
            case "String":
                c = String.class;
                break;
            // Any other name must be a fully qualified class loaded by name; failure raises
            // ClassNotFoundException, which the constructor passes on as a
            // ReflectiveOperationException.
            default:
                c = Class.forName(typeString);
        }
        return c;
    }

    SALType getType() {
        return type;
    }

    String getRevCode() {
        return revCode;
    }

    public String getSimpleSALClass() {
        return simpleSALClass;
    }

    public String getSalClass() {
        return salClass;
    }

    Schema getSchema() {
        return schema;
    }

    /**
     * Example: root "r", csc "cam" and schema name "logevent_x" give "r.cam.logevent_x".
     */
    String getTopic(String topicRoot) {
        return topicRoot + "." + cscName + "." + schema.getName();
    }

    /**
     * Only events and states get a key, a small JSON text naming the csc and the schema; commands,
     * telemetry and acks return null. Example: csc "cam" and schema "logevent_x" give { "name":
     * "cam", "topic": "logevent_x" }.
     */
    String getKey() {
        String s;
        switch (type) {
            case EVENT:
            case STATE:
                s = String.format("{ \"name\": \"%s\", \"topic\": \"%s\" }", cscName, schema.getName());
                break;
            default:
                s = null;
        }
        return s;
    }

    /**
     * Either builds a record schema from the parsed fields or loads a prebuilt .avsc resource; any
     * failure is a RuntimeException, so a missing or unparsable schema stops construction of the
     * object.
     */
    private Schema computeSchema(boolean buildSchemaOnTheFly, String cscName) {
        if (buildSchemaOnTheFly) {
            Schema onTheFlySchema = Schema.createRecord(salClass, null, "org.galvirio.camera", false);
            List<Schema.Field> avroFields = new ArrayList<>();
            for (SALObjectField field : fields) {
                Schema fieldSchema = field.getAvroType();
                avroFields.add(new Schema.Field(field.getName(), fieldSchema));
            }
            onTheFlySchema.setFields(avroFields);
            return onTheFlySchema;
        } else {
            // Dots in the SAL class become underscores, e.g. "cam.ackcmd" is read from
            // "/avro/cam_ackcmd.avsc" on the classpath.
            String schemaPath = "/avro/" + salClass.replace(".", "_") + ".avsc";
            InputStream in = SALKafkaObject.class.getResourceAsStream(schemaPath);
            if (in == null) {
                throw new RuntimeException("Schema not found " + schemaPath);
            }
            // try-with-resources on the already opened stream closes it whether parsing succeeds
            // or fails.
            try (in) {
                return Schema.parse(in);
            } catch (IOException x) {
                throw new RuntimeException("Unable to parse avsc schema " + schemaPath, x);
            }
        }
    }

    void setIndex(int index) {
        this.index = index;

    }

    public int getIndex() {
        return index;
    }

    /**
     * Name and resolved Java type of one field from the SAL line, consulted when a schema is built
     * from the parsed fields.
     */
    private static class SALObjectField {

        private final String name;
        private final Class type;

        private SALObjectField(String name, Class type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        /**
         * Maps each supported primitive, String and primitive array to an Avro type; anything
         * else, including enums and other classes, throws.
         */
        private Schema getAvroType() {
            if (type == int.class) {
                return Schema.create(Schema.Type.INT);
            }
            if (type == double.class) {
                return Schema.create(Schema.Type.DOUBLE);
            }
            // short and byte have no Avro counterpart and widen to INT; narrow turns them back
            // when decoding.
            if (type == short.class) {
                return Schema.create(Schema.Type.INT);
            }
            if (type == byte.class) {
                return Schema.create(Schema.Type.INT);
            }
            if (type == float.class) {
                return Schema.create(Schema.Type.FLOAT);
            }
            if (type == String.class) {
                return Schema.create(Schema.Type.STRING);
            }
            if (type == boolean.class) {
                return Schema.create(Schema.Type.BOOLEAN);
            }
            if (type == long.class) {
                return Schema.create(Schema.Type.LONG);
            }
            if (type == int[].class) {
                return Schema.createArray(Schema.create(Schema.Type.INT));
            }
            if (type == double[].class) {
                return Schema.createArray(Schema.create(Schema.Type.DOUBLE));
            }
            if (type == short[].class) {
                return Schema.createArray(Schema.create(Schema.Type.INT));
            }
            if (type == byte[].class) {
                return Schema.createArray(Schema.create(Schema.Type.INT));
            }
            if (type == float[].class) {
                return Schema.createArray(Schema.create(Schema.Type.FLOAT));
            }
            if (type == boolean[].class) {
                return Schema.createArray(Schema.create(Schema.Type.BOOLEAN));
            }
            if (type == long[].class) {
                return Schema.createArray(Schema.create(Schema.Type.LONG));
            }
            throw new RuntimeException("Unsupported type " + type);

        }

    }

    /**
     * A fresh builder per call, filled for every schema field by fillGenericRecord before build()
     * is called.
     */
    GenericRecord createRecord(Object data, String identity, int seqNum) {
        GenericRecordBuilder recordBuilder = new GenericRecordBuilder(schema);

        fillGenericRecord(recordBuilder, data, identity, seqNum);

        return recordBuilder.build();
    }

    /**
     * Create a Java object from a {@link GenericRecord}.
     *
     * @param genericRecord the record
     * @return the object that corresponds to the record
     * @throws InvocationTargetException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException   if the corresponding Java Class is not
     *                                  found
     */
    ObjectWithPrivateData createObjectFromRecord(GenericRecord genericRecord) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // Takes the first public constructor of the simple class. Its parameters must line up, in
        // order, with the schema's non-private fields, because i advances only on those.
        Constructor constructor = Class.forName(simpleSALClass).getConstructors()[0];
        Object[] constructorArgs = new Object[constructor.getParameterCount()];
        int i = 0;
        int nPrivate = 0;
        String identity = null;
        int origin = 0;
        int seqNum = 0;
        // Schema order drives the loop: private_ fields are consumed and counted, and each other
        // field fills the next constructor argument.
        for (Schema.Field field : schema.getFields()) {
            if (field.name().startsWith("private_")) {
                switch (field.name()) {
                    case "private_sndStamp" -> {
                    }
                    case "private_rcvStamp" -> {
                    }
                    case "private_efdStamp" -> {
                    }
                    case "private_kafkaStamp" -> {
                    }
                    case "private_seqNum" -> {
                        // Cast through Number so any boxed numeric value the record holds is
                        // accepted.
                        seqNum = ((Number) genericRecord.get(field.name())).intValue();
                    }
                    case "private_revCode" -> {
                    }
                    case "private_origin" -> {
                        origin = ((Number) genericRecord.get(field.name())).intValue();
                    }
                    case "private_identity" -> {
                        // Avro strings can arrive as a CharSequence such as Utf8 rather than
                        // String, hence toString.
                        identity = genericRecord.get(field.name()).toString();
                    }
                    // An unrecognised private_ name aborts decoding with a RuntimeException.
                    default ->
                        throw new RuntimeException("Unknown private SAL field: " + field.name());
                }
                // nPrivate is read only by the error dump, to map argument positions back to
                // schema field names.
                nPrivate++;

            } else {
                Object value = genericRecord.get(field.name());
                // The parameter is chosen by the running argument index, not by the schema
                // position.
                Class parameterType = constructor.getParameterTypes()[i];
                if (parameterType.isArray()) {
                    // Avro arrays arrive as Lists and are copied into a Java array of the
                    // parameter's component type. Array.set unboxes wrappers for primitive
                    // components, after Integers are narrowed for short and byte components.
                    if (value instanceof List) {
                        List valueList = (List) value;
                        // Enum arrays travel as lists of 1-based ordinals; e.g. [2, 1] for an enum
                        // with constants A, B yields [B, A]. Out-of-range entries are logged and
                        // their slot stays null.
                        if (parameterType.getComponentType().isEnum()) {
                            Class<Enum> enumClass = parameterType.getComponentType();
                            Enum[] enumConstants = enumClass.getEnumConstants();
                            List<Integer> intValueList = valueList;
                            Object enumArray = Array.newInstance(enumClass, intValueList.size());
                            for (int j = 0; j < intValueList.size(); j++) {
                                if (intValueList.get(j) < 1 || intValueList.get(j) > enumConstants.length) {
                                    LOG.log(Level.WARNING, "Invalid enum index {0} for {1}", new Object[]{intValueList.get(j), field.name()});
                                } else {
                                    Array.set(enumArray, j, enumConstants[intValueList.get(j) - 1]);
                                }
                            }
                            value = enumArray;
                        } else {
                            int length = valueList.size();
                            Object array = Array.newInstance(parameterType.getComponentType(), length);
                            for (int j = 0; j < length; j++) {
                                Array.set(array, j, narrow(parameterType.getComponentType(), valueList.get(j)));
                            }
                            value = array;
                        }
                    } else if (value != null && !value.getClass().isArray()) {
                        Object array = Array.newInstance(parameterType.getComponentType(), 1);
                        Array.set(array, 0, narrow(parameterType.getComponentType(), value));
                        value = array;
                    }

                } else if ((parameterType == short.class || parameterType == byte.class) && value instanceof Integer) {
                    value = narrow(parameterType, value);
                } else if (parameterType.isEnum() && value instanceof Integer) {
                    Class<Enum> enumClass = parameterType;

                    Enum[] enumConstants = enumClass.getEnumConstants();
                    int iValue = ((Integer) value);
                    if (iValue < 1 || iValue > enumConstants.length) {
                        LOG.log(Level.WARNING, "Invalid enum index {0} for {1}", new Object[]{value, field.name()});
                    } else {
                        value = enumConstants[iValue - 1];
                    }
                } else if (value instanceof CharSequence) {
                    value = value.toString();
                }
                constructorArgs[i++] = value;
            }

        }

        // newInstance unboxes wrapper values for primitive parameters; a type mismatch raises
        // IllegalArgumentException, which is caught to log every argument before rethrowing.
        try {
            return new ObjectWithPrivateData(constructor.newInstance(constructorArgs), identity, origin, seqNum);
        } catch (IllegalArgumentException x) {
            StringBuilder builder = new StringBuilder();
            builder.append("Dumping constructor arguments due to IllegalArgumentException for ").append(simpleSALClass).append("\n");
            for (int j = 0; j < constructorArgs.length; j++) {
                Class argType = constructor.getParameterTypes()[j];
                Object argValue = constructorArgs[j];
                Class valueType = argValue == null ? null : argValue.getClass();
                // Argument j is paired with schema field nPrivate + j, with "<unknown>" past the
                // end of the field list.
                String fieldName = nPrivate + j < schema.getFields().size() ? schema.getFields().get(nPrivate + j).name() : "<unknown>";
                // A null value is reported as incompatible even for a reference parameter, since
                // valueType is then null.
                boolean compatible = valueType != null && isAssignableConsideringBoxing(argType, valueType);
                builder.append(String.format(
                        "name=%s argType=%s value=%s valueType=%s compatible=%s\n",
                        fieldName, argType, argValue, valueType, compatible));
            }
            LOG.log(Level.WARNING, builder.toString());
            throw new IllegalArgumentException("Failed to construct Java object for " + simpleSALClass
                    + ". See log file for full argument list.", x);
        }
    }

    /**
     * Shorts and bytes travel as Avro INT and are narrowed back here. For example, 70000 becomes
     * 4464 as a short. Other values are returned as they are.
     */
    private static Object narrow(Class<?> type, Object value) {
        if (type == short.class && value instanceof Integer) {
            return ((Integer) value).shortValue();
        }
        if (type == byte.class && value instanceof Integer) {
            return ((Integer) value).byteValue();
        }
        return value;
    }

    /**
     * Check for primitive/boxed compatibility when evaluating a constructor. If
     * the primitive is boxed, the value will be unboxed when passed to the
     * constructor. If the value is boxed and the constructor expects a
     * primitive, the value will be unboxed and then passed to the constructor.
     *
     * @param targetType the parameter type expected by the constructor
     * @param sourceType the type of the value passed
     * @return true if the value can be passed for the parameter
     */
    private static boolean isAssignableConsideringBoxing(Class<?> targetType, Class<?> sourceType) {
        // Direct assignability
        if (targetType.isAssignableFrom(sourceType)) {
            return true;
        }
        // Check if target type is primitive and source type is the corresponding wrapper class
        if (targetType.isPrimitive() && sourceType.equals(getWrapperClass(targetType))) {
            return true;
        }
        // Check if source type is primitive and target type is the corresponding wrapper class
        if (sourceType.isPrimitive() && targetType.equals(getWrapperClass(sourceType))) {
            return true;
        }
        return false;
    }

    /**
     * Covers six primitives; byte and char give null, so for them only direct assignability counts
     * in isAssignableConsideringBoxing.
     */
    private static Class<?> getWrapperClass(Class<?> primitiveClass) {
        if (primitiveClass == int.class) {
            return Integer.class;
        }
        if (primitiveClass == long.class) {
            return Long.class;
        }
        if (primitiveClass == short.class) {
            return Short.class;
        }
        if (primitiveClass == double.class) {
            return Double.class;
        }
        if (primitiveClass == float.class) {
            return Float.class;
        }
        if (primitiveClass == boolean.class) {
            return Boolean.class;
        }
        // Handle other primitive types if necessary
        return null;
    }

    /**
     * Sets every schema field: private_ ones from one computed map, the others read from the data
     * object's fields directly rather than through getters.
     */
    private void fillGenericRecord(GenericRecordBuilder recordBuilder, Object data, String identity, int seqNum) {

        // Computed once per record, so all private_ values, timestamps included, come from a
        // single moment.
        Map<String, Object> privateValues = SALKafkaPrivateFields.compute(identity, seqNum, getRevCode());
        schema.getFields().forEach((field) -> {

            String varName = field.name();
            if (varName.startsWith("private_")) {
                // A private_ field absent from the computed map aborts with a RuntimeException
                // instead of being left unset.
                if (!privateValues.containsKey(varName)) {
                    throw new RuntimeException("Unknown private SAL field: " + varName);
                }
                recordBuilder.set(varName, privateValues.get(varName));
            } else {
                Schema.Type type = field.schema().getType();
                Object propertyValue;
                // For state entries the schema field summaryState is filled from the object's
                // substate field; every other name maps to a field of the same name.
                if ("summaryState".equals(varName) && this.type == SALType.STATE) {
                    propertyValue = PropertyAccessorFactory.forDirectFieldAccess(data).getPropertyValue("substate");
                } else {
                    propertyValue = PropertyAccessorFactory.forDirectFieldAccess(data).getPropertyValue(varName);
                }

                if (type == Schema.Type.ARRAY) {
                    // Enum arrays become lists of ordinal + 1, so constant A (ordinal 0) is sent
                    // as 1 and 0 never appears, matching the 1-based decoding.
                    if (propertyValue instanceof Enum[]) {
                        Enum[] enumList = (Enum[]) propertyValue;
                        List<Integer> intList = new ArrayList<>(enumList.length);
                        for (Enum e : enumList) {
                            intList.add(e.ordinal() + 1);
                        }
                        propertyValue = intList;
                    } else if (propertyValue != null && propertyValue.getClass().isArray()) {
                        int length = Array.getLength(propertyValue);
                        List list = new ArrayList<>(length);
                        for (int i = 0; i < length; i++) {
                            list.add(Array.get(propertyValue, i));
                        }
                        propertyValue = list;
                    }
                } else if (propertyValue instanceof Enum) {
                    propertyValue = ((Enum) propertyValue).ordinal() + 1;
                } else if (propertyValue != null && propertyValue.getClass().isArray()) {
                    propertyValue = Array.get(propertyValue, 0);
                }
                recordBuilder.set(varName, propertyValue);
            }
        });
    }

    /**
     * Pairs a decoded object with the identity, origin and seqNum taken from the record's private_
     * fields. As an inner class, each instance holds a reference to its SALKafkaObject.
     */
    class ObjectWithPrivateData {

        private final String identity;
        private final int origin;
        private final Object object;
        private final int seqNum;

        public ObjectWithPrivateData(Object object, String identity, int origin, int seqNum) {
            this.identity = identity;
            this.origin = origin;
            this.object = object;
            this.seqNum = seqNum;
        }

        String getIdentity() {
            return identity;
        }

        int getOrigin() {
            return origin;
        }

        Object getObject() {
            return object;
        }

        int getSeqNum() {
            return seqNum;
        }

    }
}
