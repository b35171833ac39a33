/*
 * Runs the schema import on pur_isc_schema.zip and reads back the isc_schema records it saved,
 * expecting exactly one, for pur_order, whose JSON content lists the materialentry fields in a
 * fixed order.
 */
package kd.scm.pur.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PurIscSchemaImportUtilsTest {

    @BeforeEach
    void setUp() {
        // Clears the store and sets an empty request context, so the query below finds only
        // records saved by the import.
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void importsEachSchemaOfTheShippedZip() {
        new PurIscSchemaImportUtils().decompressionFileAndImport("pur_isc_schema.zip");
        List<DynamicObject> schemas = QueryServiceHelper.query("isc_schema", "number,content", new QFilter[0]);
        assertEquals(1, schemas.size());
        assertEquals("pur_order", schemas.get(0).getString("number"));
        Map<?, ?> content = SerializationUtils.fromJsonString(schemas.get(0).getString("content"), Map.class);
        assertEquals("pur_order", content.get("entity"));
        // The lists are compared with equals, so the order of the fields matters as well as which
        // fields are present.
        assertEquals(List.of("seq", "srcentryid", "jointdatachannelid", "material", "unit", "basicunit", "qty", "basicqty"),
            ((Map<?, ?>) content.get("entries")).get("materialentry"));
    }
}
