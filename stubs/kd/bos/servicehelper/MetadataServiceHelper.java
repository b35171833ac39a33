// Stand-in for the platform's metadata service: entity types built from the module's schema file (schema.txt).
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class MetadataServiceHelper {
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = schema().get(entityName);
        if (type == null) {
            throw new KDBizException("Entity " + entityName + " is not in the schema.");
        }
        return type;
    }

    public static boolean exists(String entityName) {
        return schema().containsKey(entityName);
    }

    /**
     * Types are built once from /schema.txt on the class path and kept for later calls; the
     * platform reads the designed entity metadata instead.
     */
    private static synchronized Map<String, MainEntityType> schema() {
        if (types == null) {
            types = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    MetadataServiceHelper.class.getResourceAsStream("/schema.txt"), StandardCharsets.UTF_8))) {
                parse(reader);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return types;
    }

    /** Two-space indentation: "entity x", then fields "name type [refEntity]", "entry x" and "subentry x" blocks. */
    private static void parse(BufferedReader reader) throws java.io.IOException {
        Deque<EntityType> stack = new ArrayDeque<>();
        MainEntityType main = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).stripTrailing();
            if (text.isBlank()) {
                continue;
            }
            // Depth is leading spaces divided by two, so a line with four spaces is at depth 2,
            // and blocks deeper than that are popped first, so the line belongs to the nearest
            // shallower block.
            int depth = (text.length() - text.stripLeading().length()) / 2;
            String[] words = text.trim().split("\\s+");
            while (stack.size() > depth) {
                stack.pop();
            }
            if ("entity".equals(words[0]) && depth == 0) {
                main = types.computeIfAbsent(words[1], MetadataServiceHelper::newMain);
                stack.push(main);
            } else if ("entry".equals(words[0]) || "subentry".equals(words[0])) {
                EntityType owner = stack.peek();
                // Entries are looked up by name across the whole main entity, so a second block
                // with the same name reuses the first entry and adds its fields there.
                EntityType entry = main.getAllEntities().get(words[1]);
                if (entry == null) {
                    entry = "entry".equals(words[0]) ? new EntryType(words[1]) : new SubEntryType(words[1]);
                    addKey(entry, "long");
                    entry.registerProperty(new IntegerProp("seq"));
                    entry.setParent(owner);
                    owner.registerProperty(new EntryProp(words[1], entry));
                    main.getAllEntities().put(words[1], entry);
                }
                stack.push(entry);
            } else {
                EntityType owner = stack.peek();
                if ("id".equals(words[0])) {
                    addKey(owner, words[1]);
                } else {
                    owner.registerProperty(property(words));
                    if ("largetext".equals(words[1])) {
                        // Each largetext field also gets a text field named after it with _tag
                        // appended.
                        owner.registerProperty(new TextProp(words[0] + "_tag"));
                    }
                }
            }
        }
    }

    private static MainEntityType newMain(String name) {
        MainEntityType type = new MainEntityType(name);
        addKey(type, "long");
        return type;
    }

    private static void addKey(DynamicObjectType type, String kind) {
        type.registerProperty("text".equals(kind) ? new TextProp("id") : new LongProp("id"));
    }

    private static DynamicProperty property(String[] words) {
        String name = words[0];
        switch (words[1]) {
            case "text":
                return new TextProp(name);
            case "largetext":
                return new LargeTextProp(name);
            case "long":
                return new LongProp(name);
            case "int":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "price":
                return new PriceProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "ref":
                return new BasedataProp(name, words[2]);
            case "mulref":
                // A mulref field holds rows, each with a pkid and an fbasedataid referring to the
                // named entity.
                EntityType item = new EntityType(name);
                item.registerProperty(new LongProp("pkid"));
                item.registerProperty(new BasedataProp("fbasedataid", words[2]));
                return new MulBasedataProp(name, item);
            default:
                throw new IllegalStateException("Unknown field type " + words[1] + " of " + name);
        }
    }
}
