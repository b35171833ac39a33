package kd.scm.pur.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class PurIscSchemaImportUtilsTest {

    @BeforeEach
    void setUp() {
        InMemoryStore.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void importsEachSchemaOfTheZipOnTheClasspath() throws Exception {
        Path dir = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("kd/scm/pur");
        Files.createDirectories(dir);
        try (OutputStream out = Files.newOutputStream(dir.resolve("test_schemas.zip"));
             ZipOutputStream zip = new ZipOutputStream(out, Charset.forName("GBK"))) {
            for (String name : new String[] {"schemas/pur_order_schema.json", "schemas/pur_requisition_schema.json"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("{\"number\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        new PurIscSchemaImportUtils().decompressionFileAndImport("test_schemas.zip");
        assertEquals(2, QueryServiceHelper.query("isc_schema", "id", new QFilter[0]).size());
        assertEquals("{\"number\":\"schemas/pur_order_schema.json\"}", BusinessDataServiceHelper.loadSingle("isc_schema",
            new QFilter("number", "=", "pur_order_schema").toArray()).getString("content"));
    }
}
