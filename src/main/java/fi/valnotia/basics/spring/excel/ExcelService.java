package fi.valnotia.basics.spring.excel;

import fi.valnotia.basics.spring.excel.model.ExcelImportDataSheet;
import fi.valnotia.basics.spring.excel.model.ExcelImportDataWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for reading, writing, and managing Excel workbooks.
 * <p>
 * Provides methods to save workbooks to files or output streams,
 * extract data from Excel files, parse sheets into {@link ExcelImportDataWorkbook} or {@link ExcelImportDataSheet},
 * and handle common Excel operations including cell type handling and date formatting.
 * </p>
 */
public class ExcelService {

    private static final Logger LOG = LoggerFactory.getLogger(ExcelService.class);

    private ExcelService() {
        // Utility class, no instantiation
    }

    /**
     * Reads all sheets from an Excel file and maps them to their sheet names.
     * Each sheet's data is represented as a 2D list of cell values.
     * If a header marker is provided, all rows prior to the row containing that marker
     * in the first column are excluded from the result. The row containing the marker
     * becomes the first row of the output list.
     *
     * @param excelFile Excel file to read
     * @param maxRows Max rows to read from each sheet
     * @param headerStartCellMarker Optional string that must appear in the first column to mark the start of the table.
     *                              Rows before this marker are ignored. Can be {@code null}.
     * @return Map where key = sheet name, value = 2D list of cell values (including the header row if marker is present).
     * @throws IOException if the file cannot be read
     */
    public static Map<String, List<List<Object>>> readAllSheets(File excelFile, int maxRows, String headerStartCellMarker) throws IOException {
        // LinkedHashMap keeps the sheets in the workbook's own order for callers that iterate the
        // result.
        Map<String, List<List<Object>>> sheetDataMap = new LinkedHashMap<>();
        try (FileInputStream fis = new FileInputStream(excelFile); Workbook workbook = WorkbookFactory.create(fis)) {
            int numberOfSheets = workbook.getNumberOfSheets();
            for (int i = 0; i < numberOfSheets; i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String sheetName = sheet.getSheetName();
                List<List<Object>> rows = new ArrayList<>();
                int lastRowNum = sheet.getLastRowNum();

                // Without a marker the table is taken to start at the sheet's first row, index 0.
                int headerRowIndex = 0;
                if (headerStartCellMarker != null) {
                    boolean found = false;
                    for (int rowIndex = 0; rowIndex <= lastRowNum; rowIndex++) {
                        Row row = sheet.getRow(rowIndex);
                        if (row != null) {
                            Cell cell = row.getCell(0);
                            if (cell != null) {
                                // Cells are converted first so numeric, date and formula cells can
                                // also match the marker by their string form, compared after
                                // trimming.
                                String cellValue = cellToObject(cell).toString().trim();
                                if (headerStartCellMarker.equals(cellValue)) {
                                    headerRowIndex = rowIndex;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!found) {
                        // A sheet without the marker still gets an entry, mapped to an empty list,
                        // so every sheet name stays in the result in workbook order.
                        sheetDataMap.put(sheetName, rows); // header marker not found, return empty
                        continue;
                    }
                }
                // Read from header row (inclusive) to end (bounded by maxRows)
                rows.add(readRow(sheet.getRow(headerRowIndex))); // add header
                // The header row is not counted against maxRows, so a sheet yields at most maxRows
                // + 1 rows; e.g. header at index 3 and maxRows 2 reads rows 3, 4 and 5.
                for (int rowIndex = headerRowIndex + 1; rowIndex <= lastRowNum && rowIndex - headerRowIndex <= maxRows; rowIndex++) {
                    Row row = sheet.getRow(rowIndex);
                    rows.add(readRow(row));
                }
                sheetDataMap.put(sheetName, rows);
            }
        }
        return sheetDataMap;
    }

    /**
     * Reads all sheets from an Excel file and maps them to their sheet names.
     * Each sheet's data is represented as a 2D list of cell values.
     *
     * @param excelFile Excel file to read
     * @param maxRows   Max rows to read from each sheet
     * @return Map where key = sheet name, value = 2D list of cell values
     * @throws IOException if the file cannot be read
     */
    public static Map<String, List<List<Object>>> readAllSheets(File excelFile, int maxRows) throws IOException {
        return readAllSheets(excelFile, maxRows, null);
    }

    /**
     * Reads a row of Excel cells and converts them to a list of objects.
     *
     * @param row Excel row to read (can be null)
     * @return List of cell values as objects
     */
    private static List<Object> readRow(Row row) {
        List<Object> rowData = new ArrayList<>();
        if (row == null) return rowData;

        short lastCellNum = row.getLastCellNum();
        // getLastCellNum is negative for a row with no cells, so an empty list is returned rather
        // than looping.
        if (lastCellNum < 0) return rowData;

        // getLastCellNum is one past the last cell, so the bound is exclusive; gaps before it
        // become empty strings, keeping each value at its column index.
        for (int cellIndex = 0; cellIndex < lastCellNum; cellIndex++) {
            rowData.add(cellToObject(row.getCell(cellIndex)));
        }
        return rowData;
    }

    /**
     * Saves an {@link ExcelImportDataWorkbook} to the specified file.
     * If the file exists, the existing workbook is loaded and sheets are updated;
     * if not, a new workbook is created.
     *
     * @param workbook the workbook to save
     * @param outFile  the file to save
     * @throws IOException if the file cannot be written
     */
    public static void saveWorkbook(ExcelImportDataWorkbook workbook, File outFile) throws IOException {
        List<ExcelExportableDataSheet> dataSheets = new ArrayList<>(workbook.getAllSheets());
        saveWorkbook(dataSheets, outFile);
    }

    /**
     * Saves a list of {@link ExcelExportableDataSheet} into an Excel file.
     * If the file exists, the existing workbook is loaded and sheets are updated;
     * if not, a new workbook is created.
     *
     * @param dataSheets list of sheets to save
     * @param outFile    the file to save
     * @throws IOException if the file cannot be written
     */
    public static void saveWorkbook(List<ExcelExportableDataSheet> dataSheets, File outFile) throws IOException {
        Workbook workbook;
        // An existing file is opened as XSSF, so it has to be an .xlsx workbook; sheets not named
        // in dataSheets are kept as they are.
        if (outFile.exists()) {
            try (FileInputStream fis = new FileInputStream(outFile)) {
                workbook = new XSSFWorkbook(fis);
                LOG.info("Existing Excel file loaded.");
            }
        } else {
            workbook = new XSSFWorkbook();
            LOG.info("New Excel file created.");
        }
        try (workbook) {
            updateWorkbookSheets(workbook, dataSheets);
            // The input stream is closed before this point, so the same file can be overwritten
            // with the updated workbook.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                workbook.write(fos);
            }
        }
        LOG.info("Excel file '{}' updated successfully.", outFile.getAbsolutePath());
    }

    /**
     * Saves a list of {@link ExcelExportableDataSheet} into an output stream.
     * Useful for writing Excel workbooks to streams, e.g. for downloads.
     *
     * @param dataSheets   list of sheets to save
     * @param outputStream the output stream
     * @throws IOException if writing fails
     */
    public static void saveWorkbook(List<ExcelExportableDataSheet> dataSheets, OutputStream outputStream) throws IOException {
        try (Workbook workbook = new XSSFWorkbook()) {
            updateWorkbookSheets(workbook, dataSheets);
            // The stream is written but not closed; closing it is left to the caller.
            workbook.write(outputStream);
        }
    }

    /**
     * Loads an Excel file into an {@link ExcelImportDataWorkbook}.
     * <p>
     * The loaded workbook will contain all sheets, each represented by an
     * {@link ExcelImportDataSheet} whose rows provide access to cells by header name.
     * </p>
     * <p>
     * If a {@code headerStartCellMarker} is provided, all rows prior to the one containing
     * the marker in the first column are ignored. The row containing the marker becomes the
     * header row for the table.
     * </p>
     *
     * @param excelFile File to read
     * @param headerStartCellMarker Optional marker string to identify where tables start
     * @return a populated {@link ExcelImportDataWorkbook}
     * @throws IOException if the file cannot be read
     */
    public static ExcelImportDataWorkbook loadWorkbook(File excelFile, String headerStartCellMarker) throws IOException {
        Map<String, List<List<Object>>> rawDataMap = readAllSheets(excelFile, Integer.MAX_VALUE, headerStartCellMarker);
        ExcelImportDataWorkbook workbook = new ExcelImportDataWorkbook();

        for (Map.Entry<String, List<List<Object>>> entry : rawDataMap.entrySet()) {
            String sheetName = entry.getKey();
            List<List<Object>> rawData = entry.getValue();
            ExcelImportDataSheet sheet = ExcelImportDataSheet.fromRawData(sheetName, rawData);
            workbook.addOrReplaceSheet(sheet);
        }

        return workbook;
    }

    /**
     * Loads an Excel file into an {@link ExcelImportDataWorkbook}.
     * <p>
     * This method calls {@link #loadWorkbook(File, String)} with no header-start marker.
     * See that method for details on sheet and row access.
     * </p>
     *
     * @param excelFile File to read
     * @return a populated {@link ExcelImportDataWorkbook}
     * @throws IOException if the file cannot be read
     */
    public static ExcelImportDataWorkbook loadWorkbook(File excelFile) throws IOException {
        return loadWorkbook(excelFile, null);
    }

    /**
     * Updates the given workbook with the provided sheets.
     *
     * @param workbook   the workbook to update
     * @param dataSheets the sheets to add or replace
     */
    private static void updateWorkbookSheets(Workbook workbook, List<ExcelExportableDataSheet> dataSheets) {
        CreationHelper creationHelper = workbook.getCreationHelper();
        // One date style is created per workbook and shared by all date cells, rather than a new
        // style per cell.
        CellStyle dateCellStyle = createDateCellStyle(workbook, creationHelper);

        for (ExcelExportableDataSheet dataSheet : dataSheets) {
            Sheet sheet = workbook.getSheet(dataSheet.getSheetName());
            if (sheet != null) {
                int lastRow = sheet.getLastRowNum();
                // Rows are removed from the last index down, leaving the remaining indexes
                // unaffected while the sheet is cleared; formatting and other sheet content are
                // kept.
                for (int i = lastRow; i >= 0; i--) {
                    Row row = sheet.getRow(i);
                    if (row != null) {
                        sheet.removeRow(row);
                    }
                }
                LOG.info("Existing sheet '{}' cleared.", dataSheet.getSheetName());
            } else {
                sheet = workbook.createSheet(dataSheet.getSheetName());
                LOG.info("New sheet '{}' created.", dataSheet.getSheetName());
            }

            List<String> headers = dataSheet.getHeaders();
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                Cell cell = headerRow.createCell(i, CellType.STRING);
                cell.setCellValue(headers.get(i));
            }

            List<ExcelExportableDataRow> rows = dataSheet.getRows();
            for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                // Data rows start at index 1 because row 0 holds the headers.
                Row row = sheet.createRow(rowIndex + 1);
                ExcelExportableDataRow dataRow = rows.get(rowIndex);
                for (int colIndex = 0; colIndex < headers.size(); colIndex++) {
                    // Columns follow the header list, so values a row holds under other keys are
                    // not written, and a missing key gives a blank cell.
                    setCellValue(row.createCell(colIndex), dataRow.getCellValue(headers.get(colIndex)), dateCellStyle);
                }
            }

            // Autosizing runs after all rows are written so the widths reflect every value in the
            // column.
            for (int i = 0; i < headers.size(); i++) {
                sheet.autoSizeColumn(i);
            }
        }
    }

    /**
     * Converts an Excel cell to a Java object.
     *
     * @param cell Cell to convert (can be null)
     * @return Cell value as Object (empty string if null)
     */
    private static Object cellToObject(Cell cell) {
        if (cell == null) return "";
        return cellToObject(cell, cell.getCellType());
    }

    /**
     * Converts an Excel cell to a Java object based on an explicit CellType.
     *
     * @param cell     Cell to convert (can be null)
     * @param cellType Explicit CellType
     * @return Cell value as Object (empty string if null)
     */
    private static Object cellToObject(Cell cell, CellType cellType) {
        if (cell == null) return "";

        switch (cellType) {
            case STRING -> {
                return cell.getStringCellValue();
            }
            case NUMERIC -> {
                return readNumericCell(cell);
            }
            case BOOLEAN -> {
                return cell.getBooleanCellValue();
            }
            case FORMULA -> {
                return readFormulaCell(cell);
            }
            case BLANK, _NONE -> {
                return "";
            }
            case ERROR -> {
                // The error code is kept in the text so error cells stay distinguishable from
                // blank ones.
                return "ERROR: " + cell.getErrorCellValue();
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * Reads a numeric Excel cell and returns it either as a {@link LocalDate} if it represents
     * a date without a time component, or as a {@link java.time.LocalDateTime} if it contains
     * a time component. Non-date numeric cells are returned as a double.
     *
     * @param cell the Excel cell to read
     * @return LocalDate, LocalDateTime, or double representing the cell value
     */
    private static Object readNumericCell(Cell cell) {
        if (cell == null) return "";

        if (DateUtil.isCellDateFormatted(cell)) {
            // Both forms are read so a value at exact midnight comes back as LocalDate; e.g.
            // 2024-01-05 00:00 gives a LocalDate, 2024-01-05 08:30 a LocalDateTime.
            LocalDate localDateValue = LocalDate.ofInstant(cell.getDateCellValue().toInstant(), ZoneId.systemDefault());
            LocalDateTime localDateTimeValue = cell.getLocalDateTimeCellValue();

            if (!localDateValue.atStartOfDay().equals(localDateTimeValue)) {
                return localDateTimeValue;
            } else {
                return localDateValue;
            }
        } else {
            return cell.getNumericCellValue();
        }
    }

    /**
     * Reads a formula cell by evaluating its formula and returning the resulting value.
     * If the formula evaluation fails, returns the formula string as a fallback.
     *
     * @param cell the Excel cell containing a formula
     * @return evaluated cell value as Object (empty string if null)
     */
    private static Object readFormulaCell(Cell cell) {
        if (cell == null) return "";
        try {
            // The formula result is converted by its evaluated type, so a formula yielding a
            // number or text returns that value rather than the formula.
            FormulaEvaluator evaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
            CellType resultType = evaluator.evaluateFormulaCell(cell);
            return cellToObject(cell, resultType);
        } catch (Exception e) {
            return cell.getCellFormula();
        }
    }

    /**
     * Sets a cell value based on its type and applies a date cell style if necessary.
     *
     * @param cell          Cell to set value for
     * @param value         Value to set (can be null)
     * @param dateCellStyle CellStyle to use for date values
     */
    private static void setCellValue(Cell cell, Object value, CellStyle dateCellStyle) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number numberValue) {
            // Every Number is stored as a double, as spreadsheet numeric cells are; long values
            // above 2^53 lose precision.
            cell.setCellValue(numberValue.doubleValue());
        } else if (value instanceof Boolean booleanValue) {
            cell.setCellValue(booleanValue);
        } else if (value instanceof Date dateValue) {
            cell.setCellValue(dateValue);
            cell.setCellStyle(dateCellStyle);
        } else if (value instanceof LocalDate localDateValue) {
            // A LocalDate is written as midnight in the system time zone, which readNumericCell
            // reads back as a LocalDate.
            cell.setCellValue(Date.from(localDateValue.atStartOfDay(ZoneId.systemDefault()).toInstant()));
            cell.setCellStyle(dateCellStyle);
        } else if (value instanceof LocalDateTime localDateTimeValue) {
            cell.setCellValue(Date.from(localDateTimeValue.atZone(ZoneId.systemDefault()).toInstant()));
            cell.setCellStyle(dateCellStyle);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * Creates a {@link CellStyle} for date cells with a predefined date format.
     *
     * @param workbook       the workbook to create the style in
     * @param creationHelper helper for creating formats
     * @return new CellStyle with date format applied
     */
    private static CellStyle createDateCellStyle(Workbook workbook, CreationHelper creationHelper) {
        CellStyle dateCellStyle = workbook.createCellStyle();
        // Dates without a time component still show a 00:00:00 time with this format.
        dateCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss"));
        return dateCellStyle;
    }
}
