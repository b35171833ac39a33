// Stand-in for the platform's main entity type: the bill head, with all its entries and sub-entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
