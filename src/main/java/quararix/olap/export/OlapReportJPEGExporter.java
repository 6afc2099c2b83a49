/*
 * Writes one chart of an OLAP query as image bytes. export always asks for JPEG, while
 * exportInternal takes a flag that selects PNG instead. The chart is picked from the query held in
 * the session under reportBO's client id, first by the chartId parameter and then by the
 * chartIndex parameter. The query is then executed, and the chart's base data is rendered into a
 * byte buffer that is copied to the stream.
 */
package quararix.olap.export;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

import quararix.chart.IChartBO;
import quararix.chart.define.ChartDefine;
import quararix.olap.OlapQueryService;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.OlapQueryBO;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class OlapReportJPEGExporter implements IOlapReportExporter {

	public ExportType getExportType() {
		return ExportType.JPEG;
	}

	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO reportBO) throws Exception {
		exportInternal(request, os, reportBO, false);
	}

	public void exportInternal(HttpServletRequest request, OutputStream os, IOlapQueryBO reportBO, boolean png) throws Exception {
		String chartId = request.getParameter("chartId");

		// The passed object supplies only the session key; charts and data come from the session
		// copy.
		OlapQueryBO report = (OlapQueryBO) OlapQueryService.getInstance().getStateModule().getSessionAttribute(reportBO.getClientId());

		if (report.getCharts() == null) {
			throw new Exception();
		}
		IChartBO chart = null;
		// The loop does not stop at a match, so if several charts share the id, the last one wins.
		for (int i = 0; i < report.getCharts().size(); i++) {
			IChartBO c = (IChartBO) report.getCharts().get(i);
			if (c.getClientId().equals(chartId)) {
				chart = c;
			}
		}
		//按ID未找到图形时，按序号取
		if (chart == null) {
			// Reached only without an id match: a missing or non-numeric chartIndex makes parseInt
			// throw, and an out-of-range index leaves chart null, so nothing is written.
			int chartIndex = Integer.parseInt(request.getParameter("chartIndex"));
			if (chartIndex >= 0 && chartIndex < report.getCharts().size()) {
				chart = (IChartBO) report.getCharts().get(chartIndex);
			}
		}
		if (chart != null) {
			// The query is executed only when a chart was found, and before its chart data is
			// read.
			report.execute();

			int width = -1, height = -1;
			if (!StringUtil.isNullOrEmpty(request.getParameter("width"))) {
				width = Integer.parseInt(request.getParameter("width"));
			}
			if (!StringUtil.isNullOrEmpty(request.getParameter("height"))) {
				height = Integer.parseInt(request.getParameter("height"));
			}

			ChartDefine chartDefine = chart.getChartDefine();

			ByteArrayOutputStream baos = null;
			if (png) {
				baos = chart.getPng(report.getBaseChartData(chartDefine.getId()));
			} else {
				baos = chart.getJpg(report.getBaseChartData(chartDefine.getId()));
			}


			IOUtils.write(baos.toByteArray(), os);
			// The buffer is closed after its bytes have been copied to os.
			baos.close();
		}
	}

	public String getContentType() {
		return getExportType().getContentType();
	}

	public String getExtension() {
		return getExportType().getExtension();
	}

}
