/*
 * Fills an Excel template with report data using JExcelAPI. write opens the template, copies it
 * into a staging file, and matches each entry of worksheets by position to the template sheet at
 * the same index. It finds marker cells by their text: 'ReportCreateDate', 'ReportData' and the
 * named-value keys. It then writes new cells over or below them, copying the formats from the
 * template. Data rows are inserted under the ReportData marker, optionally with alternating
 * background colours, and the marker row is removed afterwards.
 */
package org.torrolio.glib.builders

import org.torrolio.glib.util.Exchange
import org.torrolio.glib.util.ExternalLogger
import jxl.format.Colour
import jxl.write.DateTime
import jxl.write.Label
import jxl.write.WritableCellFormat

class Workbook {

    final String version = '2008.07.31'

    def log = ExternalLogger.createLogger('workbook-report.log')

    def worksheets = []
    def templateFilename
    def exchange = new Exchange()
    def createDate = new Date()

    def write(outputFilename) {
        def templateFile = exchange.getTemplateFile(templateFilename)
        def outputFile = exchange.createStagingFile(outputFilename)
        log("new report file: ${outputFile}, template file: ${templateFile}")
        // A missing template fails here with an AssertionError, after its path has been logged.
        assert templateFile.exists()

        def template = jxl.Workbook.getWorkbook(templateFile)
        // The writable copy goes to outputFile, so the template file itself is never modified.
        def book = jxl.Workbook.createWorkbook(outputFile, template)

        // set the create date.
        // set named values
        // set the data
        worksheets.eachWithIndex { worksheet, idx ->
            def sheet = book.getSheet(idx)
            // Each worksheet entry must expose namedValues, totals, data and options properties.
            doReportCreateDate(sheet)
            doReportNamedValues(sheet, worksheet.namedValues, worksheet.options)
            doReportTotals(sheet, worksheet.totals, worksheet.options)
            doReportData(sheet, worksheet.data, worksheet.options)
        }

        // Nothing reaches the output file until write; close then releases it.
        book.write()
        book.close()
        template.close()
    }

    private def doReportCreateDate(sheet) {
        def cell = sheet.findCell('ReportCreateDate')

        if (!cell) return
        // createDate is fixed when the object is built, so every sheet shows the same timestamp,
        // and the marker's format is reused.
        sheet.addCell(dateTimeCell(cell.row, cell.column, createDate, cell.cellFormat))
    }

    private def doReportData(sheet, data, options) {
        if (!data) return
        def dataCell = sheet.findCell('ReportData')
        if (!dataCell) return

        def greenbarOn = options.greenbarOnColor
        if (!greenbarOn) greenbarOn = Colour.LIGHT_GREEN
        def greenbarOff = options.greenbarOffColor
        if (!greenbarOff) greenbarOff = Colour.WHITE

        Boolean greenbarIsOn = Boolean.FALSE
        // If the marker sits at row 4, data rows go to 5, 6 and so on, then shift up to start at 4
        // once the marker row is removed.
        Integer rowIndex = dataCell.row +1
        data.eachWithIndex { row, dataIndex ->
            Integer colIndex = dataCell.column
            // Inserting pushes the template content below the marker down, so it ends up after the
            // data.
            sheet.insertRow(rowIndex)

            def cell = null
            def cellFormat = null
            // item numbers go into the column left of the data
            if (colIndex > 0 && options.showItemNumbers) {
                // A fresh copy per cell lets the background change per row without altering the
                // template's shared format.
                cellFormat = copyCellFormat(sheet, dataCell.row, colIndex-1)
                if (options.greenbar) {
                    cellFormat.background = greenbarIsOn ? greenbarOn : greenbarOff
                }
                // Item numbers are 1-based, so dataIndex 0 is written as 1.
                sheet.addCell(numberCell(rowIndex, colIndex -1, (dataIndex + 1), cellFormat))
            }
            row.each { v ->
                cellFormat = copyCellFormat(sheet, dataCell.row, colIndex)
                if (options.greenbar) {
                    cellFormat.background = greenbarIsOn ? greenbarOn : greenbarOff
                }
                cell = createCell(rowIndex, colIndex, v, cellFormat)
                // An empty value leaves a blank cell, but the column still advances, so columns
                // stay aligned.
                if (cell) sheet.addCell(cell)
                colIndex++
            }
            rowIndex++
            greenbarIsOn = !greenbarIsOn ? Boolean.TRUE : Boolean.FALSE
        }

        sheet.removeRow(dataCell.row)
    }

    private def doReportTotals(sheet, totals, options) {
        if (!totals) return
        // The totals marker is only looked up; nothing is written yet.
        def dataCell = sheet.findCell('ReportTotals')
        if (!dataCell) return

    }

    private def doReportNamedValues(sheet, values, options) {
        if (!values) return
        values.each { k, v ->
            log("${k}=${v}")
            def cell = sheet.findCell(k.toString())
            if (cell) {
                cell = createCell(cell.row, cell.column, v, copyCellFormat(sheet, cell.row, cell.column))
                if (cell) sheet.addCell(cell)
            }
        }
    }

    private def createCell(row, col, value, format) {
        // Groovy truth skips null, false and empty strings; a numeric zero is still written.
        if (!value && !(value instanceof Number)) return null

        if (value instanceof Date) {
            return dateTimeCell(row, col, value, format)
        }
        else if (value instanceof Calendar) {
            return dateTimeCell(row, col, value.time, format)
        }
        else if (value instanceof Number) {
            return numberCell(row, col, value, format)
        }
        return labelCell(row, col, value.toString(), format)
    }

    private def copyCellFormat(sheet, row, col) {
        // JExcelAPI addresses cells column first, unlike these helpers.
        def cellFormat = sheet.getCell(col, row).cellFormat
        if (!cellFormat) {
            // If neither the cell nor the column view has a format, the assert below fails.
            cellFormat = sheet.getColumnView(col).format
        }
        assert cellFormat
        new WritableCellFormat(cellFormat)
    }

    def numberCell(int row, int column, n, format) {
        // The helpers take the row first, and each one swaps the order for the JExcelAPI
        // constructor.
        return new jxl.write.Number(column, row, n, format)
    }

    def dateTimeCell(int row, int column, dt, format) {
        return new DateTime(column, row, dt, format)
    }

    def labelCell(int row, int column, label, format) {
        return new Label(column, row, label.toString(), format)
    }
}
