// Stand-in for the platform's database: one in-memory store of saved objects per entity, with the query engine.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class InMemoryStore {
    /**
     * Saved bills live only in this static map, keyed by entity name and then by primary key, for
     * as long as the JVM runs. A real database keeps its rows after the process ends, but nothing
     * here does.
     */
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private InMemoryStore() {
    }

    /** Empties the whole store (tests). */
    public static synchronized void clear() {
        DATA.clear();
    }

    /** Stores a copy of the bill; new bills and rows get Long ids, written back onto the given object. */
    public static synchronized Object save(DynamicObject bill) {
        assignIds(bill);
        DATA.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(key(bill.getDataEntityType(), bill.getPkValue()), copy(bill, false));
        return bill.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        return table != null && table.remove(key(MetadataServiceHelper.getDataEntityType(entity), pk)) != null;
    }

    /** A copy of the stored bill, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        DynamicObject stored = table == null || pk == null ? null : table.get(key(MetadataServiceHelper.getDataEntityType(entity), pk));
        return stored == null ? null : copy(stored, false);
    }

    /** Copies of every stored bill of the entity, in saving order. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> bills = new ArrayList<>();
        DATA.getOrDefault(entity, Map.of()).values().forEach(bill -> bills.add(copy(bill, false)));
        return bills;
    }

    /** The referenced record; an id with no stored record gives an object holding only that id. */
    public static DynamicObject loadReference(String entity, Object pk) {
        DynamicObject stored = load(entity, pk);
        if (stored == null) {
            stored = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
            stored.set("id", pk);
        }
        return stored;
    }

    /** A deep copy; references are kept by id, so they are read afresh from the store. */
    public static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!source.isSet(name) || (clearPk && "id".equals(name))) {
                continue;
            }
            Object raw = source.getRaw(name);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType(), target);
                for (DynamicObject row : (DynamicObjectCollection) raw) {
                    rows.add(copy(row, clearPk));
                }
                raw = rows;
            } else if (property instanceof BasedataProp && raw instanceof DynamicObject) {
                Object pk = ((DynamicObject) raw).getPkValue();
                boolean unsaved = pk == null || "".equals(String.valueOf(pk)) || "0".equals(String.valueOf(pk));
                raw = unsaved ? raw : ((BasedataProp) property).convert(pk);
            }
            target.setRaw(name, raw);
        }
        return target;
    }

    private static void assignIds(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        if (type.getProperty("id") instanceof LongProp && object.getLong("id") == 0L) {
            object.set("id", IDS.incrementAndGet());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    private static Object key(DynamicObjectType type, Object pk) {
        return type.getProperty("id") instanceof LongProp ? (Object) DynamicObject.toLong(pk) : String.valueOf(pk);
    }

    /** Whole bills with at least one row matching the filters. */
    public static List<DynamicObject> loadMatching(String entity, QFilter[] filters) {
        Query query = new Query(entity, List.of(), filters);
        Set<DynamicObject> bills = new LinkedHashSet<>();
        for (Object[] context : query.contexts()) {
            bills.add((DynamicObject) context[0]);
        }
        return new ArrayList<>(bills);
    }

    /** Rows of the selected columns: one per bill, or one per entry row when an entry field is selected or filtered. */
    public static List<Object[]> query(String entity, List<String> paths, QFilter[] filters, String orderBy, int top) {
        Query query = new Query(entity, paths, filters);
        List<Object[]> contexts = query.contexts();
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<Object[]> next = (a, b) -> order(query.resolve(a, words[0]), query.resolve(b, words[0]));
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            contexts.sort(order);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] context : contexts) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[paths.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = query.resolve(context, paths.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        Integer order = QFilter.compare(a, b);
        return order != null ? order : String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** One evaluation of an entity's bills: the entry that gives the rows, and the path resolution on (bill, row). */
    private static final class Query {
        private final MainEntityType type;
        private final String rowEntry;
        private final QFilter[] filters;

        Query(String entity, List<String> paths, QFilter[] filters) {
            this.type = MetadataServiceHelper.getDataEntityType(entity);
            this.filters = filters == null ? new QFilter[0] : filters;
            List<String> all = new ArrayList<>(paths);
            for (QFilter filter : this.filters) {
                if (filter != null) {
                    filter.collectProperties(all);
                }
            }
            String entry = null;
            for (String path : all) {
                entry = entryOf(path.split("\\.")[0]);
                if (entry != null) {
                    break;
                }
            }
            this.rowEntry = entry;
        }

        private String entryOf(String first) {
            EntityType named = type.getAllEntities().get(first);
            if (named instanceof EntryType && named.getParent() == type) {
                return first;
            }
            if (type.getProperty(first) != null || first.endsWith("_id")) {
                return null;
            }
            for (EntityType entity : type.getAllEntities().values()) {
                if (entity instanceof EntryType && entity.getParent() == type && entity.getProperty(first) != null) {
                    return entity.getName();
                }
            }
            return null;
        }

        List<Object[]> contexts() {
            List<Object[]> contexts = new ArrayList<>();
            for (DynamicObject bill : loadAll(type.getName())) {
                List<DynamicObject> rows = rowEntry == null ? null : bill.getDynamicObjectCollection(rowEntry);
                for (DynamicObject row : rows == null || rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows) {
                    Object[] context = {bill, row};
                    if (Arrays.stream(filters).allMatch(f -> f == null || f.evaluate(path -> resolve(context, path)))) {
                        contexts.add(context);
                    }
                }
            }
            return contexts;
        }

        Object resolve(Object[] context, String path) {
            DynamicObject bill = (DynamicObject) context[0];
            DynamicObject row = (DynamicObject) context[1];
            String[] segments = path.split("\\.");
            Object current = bill;
            int start = 0;
            if (rowEntry != null && segments[0].equals(rowEntry)) {
                current = row;
                start = 1;
            } else if (rowEntry != null && !bill.containsProperty(segments[0]) && !segments[0].endsWith("_id")) {
                current = row;
            }
            for (int i = start; i < segments.length; i++) {
                if (!(current instanceof DynamicObject)) {
                    return null;
                }
                DynamicObject object = (DynamicObject) current;
                if (!object.containsProperty(segments[i]) && !segments[i].endsWith("_id")) {
                    return null;
                }
                current = object.get(segments[i]);
            }
            if (current instanceof DynamicObject) {
                return ((DynamicObject) current).getPkValue();
            }
            return current instanceof DynamicObjectCollection ? null : current;
        }
    }
}
