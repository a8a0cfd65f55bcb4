/*
 * Builds a jxl template with marker cells in the temporary home's templates folder, lets Workbook
 * fill it from one Worksheet into staging, then reads the output back. The markers show the
 * contract: 'ReportCreateDate' becomes the create date in that cell's date format, and 'customer'
 * is replaced from namedValues. The 'ReportData' row expands into one row per data item, which
 * pushes the 'End' row down by one.
 */
package org.torrolio.glib.builders

import jxl.CellType
import jxl.format.Colour
import jxl.write.Blank
import jxl.write.DateFormat
import jxl.write.Label
import jxl.write.WritableCellFormat
import org.junit.Test
import org.torrolio.glib.TestHome

class WorkbookTest {

    @Test
    void reportIsWrittenFromItsTemplate() {
        def home = TestHome.create()
        def template = jxl.Workbook.createWorkbook(new File(home, 'exchange/web/templates/report.xls'))
        def sheet = template.createSheet('Report', 0)
        sheet.addCell(new Label(0, 0, 'ReportCreateDate', new WritableCellFormat(new DateFormat('yyyy-MM-dd HH:mm:ss'))))
        sheet.addCell(new Label(1, 1, 'customer'))
        sheet.addCell(new Label(0, 3, '#'))
        sheet.addCell(new Label(1, 3, 'ReportData'))
        sheet.addCell(new Blank(2, 3, new WritableCellFormat()))
        sheet.addCell(new Label(1, 4, 'End'))
        template.write()
        template.close()

        // GregorianCalendar months start at zero, so 2 is March, matching the '2024-03-15
        // 10:30:00' read back.
        def created = new GregorianCalendar(2024, 2, 15, 10, 30, 0).time
        def report = new Workbook(templateFilename: 'report.xls', createDate: created)
        report.worksheets << new Worksheet(namedValues: [customer: 'ACME'], data: [['bolts', 5], ['nuts', 0]],
                options: [showItemNumbers: true, greenbar: true])
        report.write('report-out.xls')

        def read = jxl.Workbook.getWorkbook(new File(home, 'exchange/web/staging/report-out.xls')).getSheet(0)
        assert read.getCell(0, 0).type == CellType.DATE && read.getCell(0, 0).contents == '2024-03-15 10:30:00'
        assert read.getCell(1, 1).contents == 'ACME'
        // With showItemNumbers, column 0 holds the item number starting at 1, and the data values
        // start in the ReportData column.
        assert (0..2).collect { read.getCell(it, 3).contents } == ['1', 'bolts', '5']
        assert (0..2).collect { read.getCell(it, 4).contents } == ['2', 'nuts', '0']
        assert read.getCell(1, 5).contents == 'End'
        assert read.getCell(1, 3).cellFormat.backgroundColour == Colour.WHITE
        // With greenbar, the first data row stays white and the second is light green.
        assert read.getCell(1, 4).cellFormat.backgroundColour == Colour.LIGHT_GREEN
    }
}
