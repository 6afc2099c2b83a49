/*
 * The first worksheet's paper size is chosen from the total width of its columns before the
 * workbook is saved to the response stream. If no EXCEL2007 exporter is registered, nothing is
 * written.
 */
package quararix.olap.export;

import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.olap.query.IOlapQueryBO;
import quararix.util.ExportType;

/**
 * Produces PDF by exporting the report with the exporter registered as EXCEL2007 to a temp file,
 * then converting it.
 */
public class OlapReportPDFExporter implements IOlapReportExporter {
	private final static Logger log = Logger.getLogger(OlapReportPDFExporter.class);
	public ExportType getExportType() {
		return ExportType.PDF;
	}

	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws Exception {

		FileOutputStream fos = null;
		FileInputStream fis = null;
		File tmpFile = null;

		// the report is first exported as Excel 2007 and then converted to PDF
		IOlapReportExporter excel2007Exporter = OlapExportServlet.map.get("EXCEL2007");
		
		if(excel2007Exporter != null){
			try{
				//write to disk
				tmpFile = File.createTempFile("olapexport", "tmp");
				fos = new FileOutputStream(tmpFile);
				fis = new FileInputStream(tmpFile);
				excel2007Exporter.export(request, fos, report);
				
				Workbook workbook = new Workbook(fis);
				Worksheet firstWorksheet = workbook.getWorksheets().get(0);
				int colCount = firstWorksheet.getCells().getColumns().getCount();
				double totlWidth = 0;
				// Adds up every column width of the first worksheet; that sum times 2.54 is then
				// checked against the millimetre limits below.
				for(int i = 0; i < colCount; i++){
					double colWidth = firstWorksheet.getCells().getColumnWidth(i);
					totlWidth += colWidth;
				}
				
				double widthcm = totlWidth*2.54;
				double widthmm = widthcm;
				//A4 210mm*297mm/横向297mm*210mm; A3 297mm*420mm/横向420mm*297mm; A2 420mm*594mm/横向594mm*420mm
				if( widthmm > 210 && widthmm < 297){
					firstWorksheet.getPageSetup().setPaperSize(8);
				}else if(widthmm > 297 && widthmm < 420){
					firstWorksheet.getPageSetup().setPaperSize(66);
				}else if(widthmm > 420){
					firstWorksheet.getPageSetup().setPaperSize(57);
				}
				workbook.save(os, 13);
				fis.close();
			}finally{
				fos.close();
				fis.close();
				// The temporary workbook file is deleted in the finally block whether conversion
				// succeeded or not.
				if(tmpFile != null){
					tmpFile.delete();
				}
			}
		}
	}

	public String getContentType() {
		return this.getExportType().getContentType();
	}

	public String getExtension() {
		return this.getExportType().getExtension();
	}
}
