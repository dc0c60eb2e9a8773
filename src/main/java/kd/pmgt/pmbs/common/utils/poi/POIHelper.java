/*
 * Builds a one-sheet .xls workbook with Apache POI and returns the file: URI of the written file.
 * The header row comes first, with must-fill columns marked by a trailing asterisk. Each JSON
 * object then gives one row, with values read by column key.
 */
package kd.pmgt.pmbs.common.utils.poi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes rows of data to an .xls file that the user can download.
 */
public class POIHelper {

	/**
	 * 导出excel，返回文件的URL
	 * @param mustFillColumn 必填列，其表头以“*”结尾
	 * @param data 每行一个JSONObject，按columnKey取值
	 */
	public static String exportExcel(String fileName, String sheetName, String[] header, String[] columnKey, List<String> mustFillColumn, JSONArray data) {
		// try-with-resources closes the workbook even if creating or writing the file fails.
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet(sheetName);
			// 表头
			HSSFRow headerRow = sheet.createRow(0);
			for (int i = 0; i < header.length; i++) {
				// header and columnKey are read by the same index, so columnKey must be at least
				// as long as header; mustFillColumn holds column keys, not header text.
				headerRow.createCell(i).setCellValue(mustFillColumn.contains(columnKey[i]) ? header[i] + "*" : header[i]);
			}
			// 数据行，没有值的单元格留空
			for (int r = 0; r < data.size(); r++) {
				HSSFRow row = sheet.createRow(r + 1);
				JSONObject rowData = data.getJSONObject(r);
				for (int i = 0; i < columnKey.length; i++) {
					row.createCell(i).setCellValue(rowData.getString(columnKey[i]));
				}
			}
			// 临时目录下的新文件，不覆盖之前的导出
			File file = File.createTempFile(fileName, ".xls");
			try (OutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}
			return file.toURI().toString();
		} catch (IOException e) {
			// Callers need no throws clause; any I/O failure surfaces as UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}
}
