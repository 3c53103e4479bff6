package de.is2.sign.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.springframework.stereotype.Component;

/**
 * Spring bean with helpers that fill POI workbooks through defined names, per-row cells and
 * document custom properties.
 */
@Component
public class WorkbookUtils {

    /**
     * Sucht ein Array von benannten Feldern und belegt sie mit Werten aus
     * einem Map, das mit den Namen als Schlüssel arbeitet.
     * @param wb Arbeitsbuch
     * @param namesToValues mit Feldnamen-String als Key und der einzusetzender
     * String-Wert
     */
    public void setNamedCellStringValues(Workbook wb, Map<String, String> namesToValues) {
        // Every cell covered by each name gets the same value; the name must be defined in the
        // workbook.
        for (Map.Entry<String, String> entry : namesToValues.entrySet()) {
            for (Cell cell : this.getCellsByName(wb, entry.getKey())) {
                cell.setCellValue(entry.getValue());
            }
        }
    }

    /**
     * Sucht ein Array von benannten Feldern und belegt sie mit Werten aus
     * einem Map, das mit den Namen als Schlüssel arbeitet.
     * @param wb Arbeitsbuch
     * @param namesToValues mit Feldnamen-String als Key und der einzusetzender
     * Long-Wert
     */
    public void setNamedCellNumericValues(Workbook wb, Map<String, Long> namesToValues) {
        for (Map.Entry<String, Long> entry : namesToValues.entrySet()) {
            for (Cell cell : this.getCellsByName(wb, entry.getKey())) {
                // Each Long is unboxed and widened to double, so values must be non-null and stay
                // exact only up to 2^53.
                cell.setCellValue(entry.getValue());
            }
        }
    }

    /**
     * Sucht ein Array von benannten Feldern und belegt sie mit Werten aus
     * einem Map, das mit den Namen als Schlüssel arbeitet.
     * @param wb Arbeitsbuch
     * @param namesToValues mit Feldnamen-String als Key und der einzusetzender date-Wert
     * @param cellStyleDate CellStyle mit Datum und Uhrzeit Formatierung
     */
    public void setNamedCellDateValues(Workbook wb, Map<String, Date> namesToValues, CellStyle cellStyleDate) {
        for (Map.Entry<String, Date> entry : namesToValues.entrySet()) {
            for (Cell cell : this.getCellsByName(wb, entry.getKey())) {
                cell.setCellValue(entry.getValue());
                // POI stores a Date as a numeric date serial, so without this style the cell shows
                // a plain number.
                cell.setCellStyle(cellStyleDate);
            }
        }
    }

    /**
     * @param wb das Workbook in welches ggf. das Feld gesucht wird
     * @param name Name des Feldes nach dem gesucht werden soll; es wird die
     * Liste der Namen des Workbook durchsucht
     * @return Liste der Cellen, die zu dem Namen passen
     */
    public List<Cell> getCellsByName(Workbook wb, String name) {
        // The name must be defined in the workbook; the index is passed to getNameAt unchecked.
        int idx = wb.getNameIndex(name);

        Name aNamedCell = wb.getNameAt(idx);
        AreaReference aref = new AreaReference(aNamedCell.getRefersToFormula());
        List<Cell> ret = new ArrayList<>();
        // A single-cell name yields a one-element list, a range such as A1:B2 yields four cells.
        for (CellReference cellRef : aref.getAllReferencedCells()) {
            Cell cell = findOrCreateNamedCell(wb, cellRef, name);
            ret.add(cell);
        }
        return ret;
    }

    /**
     * return org.apache.poi.ss.usermodel.Cell for the given Reference. Creates Row and/or Cell if needed
     * @param wb Arbeitsbuch
     * @param cellRef die Referenz auf die Zelle
     * @param name der Name der Zelle (wird nicht ausgewertet)
     */
    public Cell findOrCreateNamedCell(Workbook wb, CellReference cellRef, String name) {
        Sheet s = wb.getSheet(cellRef.getSheetName());
        // Rows and cells never written are absent in POI, so they are created here before a value
        // can be set.
        Row r = s.getRow(cellRef.getRow());
        if (r == null) {
            r = s.createRow(cellRef.getRow());
        }
        short col = cellRef.getCol();
        Cell cell = r.getCell(col);
        // An existing cell is reused, keeping its style and formatting from the template.
        if (cell != null) {
            return cell;
        }
        return r.createCell(col);
    }

    /**
     * Erzeugt abhängig davon, ob ein Wert übergeben wurde, eine Zelle in der angegebenen Zeile
     * und Spalte.
     * @param row die Zeile
     * @param column die Spalte (0-basierend)
     * @param value der Wert, der in die Zelle geschrieben wird, wenn =null => keine Zelle wird
     * erzeugt
     */
    public void createCellWithValue(Row row, int column, String value) {
        if (value != null) {
            Cell cell = row.createCell(column, Cell.CELL_TYPE_STRING);
            cell.setCellValue(value);
        }
    }

    /**
     * Erzeugt abhängig davon, ob ein Wert übergeben wurde, eine numerische Zelle in der angegebenen Zeile
     * und Spalte.
     * @param row die Zeile
     * @param column die Spalte (0-basierend)
     * @param value der Wert, der in die Zelle geschrieben wird, wenn =null => keine Zelle wird
     * erzeugt
     */
    public void createCellWithValue(Row row, int column, Integer value) {
        if (value != null) {
            Cell cell = row.createCell(column, Cell.CELL_TYPE_NUMERIC);
            // The Integer is widened to double, as POI keeps every numeric cell value as double.
            cell.setCellValue(value);
        }
    }

    /**
     * Erzeugt abhängig davon, ob ein Wert übergeben wurde, eine Zelle in der angegebenen Zeile
     * und Spalte. Wenn ein Wert uebergeben wurde, wird er gemaess des CellStyle formatiert. 
     * @param row die Zeile
     * @param column die Spalte (0-basierend)
     * @param value der Wert, der in die Zelle geschrieben wird, =null => keine Zelle wird
     * erzeugt
     * @param cellStyle der CellStyle zur Formatierung
     */
    public void createCellWithValue(Row row, int column, Date value, CellStyle cellStyle) {
        if (value != null) {
            Cell cell = row.createCell(column, Cell.CELL_TYPE_STRING);
            cell.setCellStyle(cellStyle);
            // Passing a Date makes the stored value a numeric date serial, so the style decides
            // how it is shown.
            cell.setCellValue(value);
        }
    }

    /**
     * Fügt dem Workbook Informationen als Custom Properties hinzu.
     * Sind noch keine Custom Properties vorhanden, wird ein neues CustomProperties Objekt erzeugt.
     *
     * @param workbook das Workbook in welches die Custom Properties geschrieben werden
     * @param namesToValues Map Key=Property; Value=Wert der Property
     */
    public void setCustomProperties(HSSFWorkbook workbook, Map<String, String> namesToValues) {
        // Ensures the summary information streams exist, so the next call returns a usable object.
        workbook.createInformationProperties();
        final DocumentSummaryInformation docSummaryInfo = workbook.getDocumentSummaryInformation();
        CustomProperties customProperties = docSummaryInfo.getCustomProperties();
        if (customProperties == null) {
            customProperties = new CustomProperties();
        }

        for (Map.Entry<String, String> entry : namesToValues.entrySet()) {
            // A key that already exists is replaced with the new value.
            customProperties.put(entry.getKey(), entry.getValue());
        }

        // Needed when a new CustomProperties was created above, since it is not attached to the
        // document otherwise.
        docSummaryInfo.setCustomProperties(customProperties);
    }

}
