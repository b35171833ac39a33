/*
 * Reads a zip bundled as a classpath resource under /kd/scm/pur/ and passes it to
 * IscSchemaImportUtils for import. Entry names are decoded as GBK.
 */
package kd.scm.pur.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.IscSchemaImportUtils;

/**
 * @description 集成对象导入工具类
 */
public class PurIscSchemaImportUtils {

	private static Log log = LogFactory.getLog(PurIscSchemaImportUtils.class);

	public static final String DIRPATH_PREFIX = "/kd/scm/pur/";
	
	/**
	 * 解压zip文件并导入集成对象.
	 * @param filePath 对象zip包文件路径
	 */
	public void decompressionFileAndImport(String filePath) {
		// The path is appended as it is, so "a.zip" becomes "/kd/scm/pur/a.zip". The leading slash
		// makes it resolve from the classpath root.
		final String abfilePath = DIRPATH_PREFIX + filePath;
    	InputStream in = this.getClass().getResourceAsStream(abfilePath);
    	ZipInputStream zipInputStream = new ZipInputStream(in,Charset.forName("GBK"));
    	try {
			IscSchemaImportUtils.decompressionFileAndImport(zipInputStream);
		} catch (IOException e) {
			// An IOException is only logged, so the caller gets no signal that the import failed.
			log.warn("上传集成对象失败",e);
		} finally {
			// Both streams are closed in order. An IOException from the first close skips the
			// second.
			try {
				if(null != in) {
					in.close();
				}
				if(null != zipInputStream) {
					zipInputStream.close();
				}
			} catch (IOException e) {
				log.warn("关闭流失败", e);
			}
		}
	}
}
