/*
 * Writes a one-sheet workbook with ExcelService and reads it back in several ways. The checks
 * cover sheet names, typed rows, a row limit and starting from a marker cell, for both the file
 * and the stream forms of saveWorkbook.
 */
package fi.valnotia.basics.spring.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fi.valnotia.basics.spring.excel.model.ExcelImportDataSheet;
import fi.valnotia.basics.spring.excel.model.ExcelImportDataWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelServiceTest {

    /**
     * A header row plus two data rows, with the numbers as Doubles so they compare equal after
     * reading.
     */
    private static final List<ExcelExportableDataSheet> SHEETS = List.of(ExcelImportDataSheet.fromRawData("Data",
            List.of(List.of("Name", "Count"), List.of("a", 1.0), List.of("b", 2.0))));

    @Test
    void savedFileLoadsBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("out.xlsx").toFile();
        ExcelService.saveWorkbook(SHEETS, file);
        ExcelImportDataWorkbook workbook = ExcelService.loadWorkbook(file);
        assertEquals(List.of("Data"), workbook.getSheetNames());
        // The rows exclude the header, so index 1 is the second data row, b.
        assertEquals("b", workbook.getSheet("Data").getExcelImportDataRows().get(1).getCellValue("Name"));
        // With 1 as the second argument, the sheet comes back as the header row and the first data
        // row only.
        assertEquals(List.of(List.of("Name", "Count"), List.of("a", 1.0)), ExcelService.readAllSheets(file, 1).get("Data"));
    }

    @Test
    void savedStreamReadsFromHeaderMarker(@TempDir Path dir) throws Exception {
        File file = dir.resolve("stream.xlsx").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            ExcelService.saveWorkbook(SHEETS, out);
        }
        // With the marker a, reading starts at the row whose cell is a, so the header row is left
        // out.
        assertEquals(List.of(List.of("a", 1.0), List.of("b", 2.0)), ExcelService.readAllSheets(file, 10, "a").get("Data"));
        // A marker found nowhere gives an empty list for the sheet, not a missing entry.
        assertEquals(List.of(), ExcelService.readAllSheets(file, 10, "missing").get("Data"));
    }
}
