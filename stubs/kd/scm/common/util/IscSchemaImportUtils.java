// Stand-in for the SRM common module's integration-schema import: stores each schema file of a zip as an isc_schema record.
package kd.scm.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscSchemaImportUtils {

    /** Each file entry becomes (or replaces) the schema numbered by its file name without extension. */
    public static void decompressionFileAndImport(ZipInputStream zipInputStream) throws IOException {
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            String number = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            DynamicObject schema = BusinessDataServiceHelper.loadSingle("isc_schema", new QFilter("number", "=", number).toArray());
            if (schema == null) {
                schema = BusinessDataServiceHelper.newDynamicObject("isc_schema");
                schema.set("number", number);
            }
            schema.set("filename", entry.getName());
            schema.set("content", new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8));
            SaveServiceHelper.save(new DynamicObject[] {schema});
        }
    }
}
