package fi.valnotia.basics.spring.excel.model;

import fi.valnotia.basics.spring.excel.ExcelService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a workbook of Excel data imported from a file.
 * <p>
 * This class holds multiple {@link ExcelImportDataSheet} instances, identified by sheet name.
 * It provides methods to retrieve, add, replace, or remove sheets, as well as static helpers for
 * loading and saving workbooks.
 */
public class ExcelImportDataWorkbook {

    /**
     * Sheets are kept in insertion order, which also decides the order they are written on save.
     */
    private final Map<String, ExcelImportDataSheet> sheetsMap = new LinkedHashMap<>();

    /**
     * Gets a sheet by name.
     *
     * @param sheetName name of the sheet
     * @return sheet, or {@code null} if not found
     */
    public ExcelImportDataSheet getSheet(String sheetName) {
        return sheetsMap.get(sheetName);
    }

    /**
     * Gets all sheets in this workbook.
     *
     * @return collection of all sheets
     */
    public Collection<ExcelImportDataSheet> getAllSheets() {
        // This is a live view of the map, so removing from it removes the sheet from this
        // workbook.
        return sheetsMap.values();
    }

    /**
     * Gets the names of all sheets in this workbook.
     *
     * @return list of sheet names
     */
    public List<String> getSheetNames() {
        return new ArrayList<>(sheetsMap.keySet());
    }

    /**
     * Adds or replaces a sheet in this workbook.
     *
     * @param sheet the sheet to add or replace
     */
    public void addOrReplaceSheet(ExcelImportDataSheet sheet) {
        // The sheet's own name is the key, so adding a sheet with an existing name replaces the
        // earlier one in place.
        sheetsMap.put(sheet.getSheetName(), sheet);
    }

    /**
     * Removes a sheet by name.
     *
     * @param sheetName name of the sheet to remove
     */
    public void removeSheet(String sheetName) {
        sheetsMap.remove(sheetName);
    }

    /**
     * Loads an Excel file into an {@link ExcelImportDataWorkbook}.
     * <p>
     * Each sheet in the file is represented as an {@link ExcelImportDataSheet}.
     * The returned workbook provides methods to access sheets by name or to iterate over all sheets.
     * Sheets can be modified, added, or removed before saving if needed.
     *
     * @param excelFile Excel file to load
     * @return a populated {@code ExcelImportDataWorkbook}
     * @throws IOException if the file cannot be read
     */
    public static ExcelImportDataWorkbook load(File excelFile) throws IOException {
        return ExcelService.loadWorkbook(excelFile);
    }

    /**
     * Saves this workbook to a file using {@link ExcelService}.
     *
     * @param outFile file to save
     * @throws IOException if saving fails
     */
    public void save(File outFile) throws IOException {
        // Sheets removed here stay in an existing file on save, since saving only clears and
        // rewrites sheets with matching names.
        ExcelService.saveWorkbook(this, outFile);
    }
}
