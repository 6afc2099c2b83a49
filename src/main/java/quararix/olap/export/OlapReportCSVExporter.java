/*
 * Writes the result of an OLAP cross-table query to the response stream as comma-separated text.
 * export reads the maxRow, valueType and mode options from the request into fields and opens a
 * PrintWriter in the requested charset. It switches off column paging, then either runs the query
 * once or steps through row pages by moving the query's start index, handing each result to
 * printPerPage. printPerPage renders the result into a cell matrix and writes one line per row; it
 * reads maxRow, valueType, mode and realStarRow, so export must set them first. The start index
 * and column paging are put back afterwards, and the stream is closed in every case.
 */
package quararix.olap.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import quararix.QuararixException;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.report.ReportParameterBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.IResult;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.client.OlapTableCell;
import quararix.olap.query.client.OlapTableRenderer;
import quararix.param.IParameter;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class OlapReportCSVExporter implements IOlapReportExporter {
	/**
	 * Row limit from the maxRow parameter; -1 means no limit and is kept when the parameter is
	 * empty.
	 */
	private int maxRow = -1;
	/**
	 * Read by getCellValue and printPerPage: "value" prints raw Double or Long values, and
	 * "displayValue" quotes every plain cell, numbers included.
	 */
	private String valueType;
	/**
	 * Start index of the page being printed, set by the paging loop so printPerPage can count rows
	 * across pages; it stays 0 when the query is not paged.
	 */
	private int realStarRow = 0;
	/**
	 * When this equals "excel", ignoring case, a tab is written in front of each cell value.
	 */
	private String mode;

    @Override
    public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws IOException {
    	 String row = request.getParameter("maxRow");
         if (!StringUtil.isNullOrEmpty(row)){
         	// A non-numeric value makes parseInt throw NumberFormatException before any output is
         	// written.
         	maxRow = Integer.parseInt(row);
         }
         //导出的字段类型 value：保存交叉表中值原有的类型，为空时，所有的值默认为String类型
         valueType = request.getParameter("valueType");
         mode = request.getParameter("mode");
    	OlapQueryBO olapQueryBO = null;
        if (report instanceof OlapQueryBO) {
        	olapQueryBO = (OlapQueryBO) report;
        	try {
	            String codeType = request.getParameter("codeType");
	            if(StringUtil.isNullOrEmpty(codeType)){
	            	codeType = "GBK";
	            }
	            // The charset defaults to GBK; an unknown charset name makes the
	            // OutputStreamWriter constructor throw UnsupportedEncodingException.
	            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, codeType));
	            // The byte-order mark is written only for the exact name "UTF-8", not for other
	            // spellings of it.
	            if("true".equals(request.getParameter("isBOM")) && codeType.equals("UTF-8")){
					//中文再辅以BOM给UTF-8编码的处理
					pw.print("\uFEFF");
				}

	            OlapTableRenderer olapTableRenderer = new OlapTableRenderer(olapQueryBO);
	            String delimiter = getDelimiter(request);

	            //先把列分页的设置现场保护起来
	            boolean isColumn = olapQueryBO.isColumnPaging();
	            int columnPaging = olapQueryBO.getColumnPaging();
	            int columnStartIndex = olapQueryBO.getColumnStartIndex();
	            //然后再置为不分页
	            if (isColumn) {
	            	// Column start 0 with no column page size puts every column of a row on the
	            	// same CSV line.
	            	olapQueryBO.setColumnStartIndex(0);
	            	olapQueryBO.setColumnPaging(0);
				}

	            //如果未分页 整体执行 且不管它是不是超过了最大行数 否则 需要分块执行
	            boolean isPaging = olapQueryBO.isPaging();
	            if (!isPaging) {
	                // Unpaged queries are written in one piece with headers; maxRow is then
	                // applied only inside printPerPage.
	                IResult result = olapQueryBO.execute();
	                printPerPage(pw, result, olapTableRenderer, delimiter, true);
	            }
	            else {
	            	int startIndex = olapQueryBO.getStartIndex();
	            	try {
	            		int currentPage = 1;
	            		int perPageRow = olapQueryBO.getPageRows();
	            		// Page offsets are perPageRow * (page - 1): with 100 rows per page, page 1
	            		// starts at 0, page 2 at 100 and page 3 at 200.
	            		int index = perPageRow * (currentPage - 1);
	            		olapQueryBO.setStartIndex(index);
	            		IResult result = olapQueryBO.execute();

	            		// The same session status object is checked before each page, so an
	            		// interruption set on it stops the loop at the next page boundary.
	            		ExportStatus status = (ExportStatus)OlapQueryService.getInstance().getStateModule().
						getSessionAttribute("ExportStatus");

	            		//是否写表头
	            		boolean getHeader = true;

	            		while (!status.isInterrupted()) {
	            			try {
	            				realStarRow = index;
		            			//超过最大行数则不再执行
		            			if (-1 != maxRow && realStarRow > maxRow) {
		            				break;
		            			}
		            			//每查询一页，则设置一次消息提示
		            			status.setMessage(StringUtil.getLanguageValue("ExportingNO")
								+ currentPage
								+ StringUtil.getLanguageValue("PageNo"));
		            			//下一页
		            			currentPage++;

		            			// Only the first printed page carries header rows; later pages
		            			// drop the HIERARCHY rows.
		            			printPerPage(pw, result, olapTableRenderer, delimiter, getHeader);
		            			//第一页时 取出头信息 随后的不取
		            			if (getHeader) {
		            				getHeader = false;
		            			}
	            				//没有数据了，不再执行
	            				if (result.getRowCount() == 0) {
	            					break;
	            				}
	            				index = perPageRow * (currentPage - 1);
	            				olapQueryBO.setStartIndex(index);
	            				// The next page is fetched here and printed on the following pass,
	            				// after the interruption and maxRow checks.
	            				result = olapQueryBO.execute();
	            				//没有数据了，不再执行
	            				if (result.getRowCount() == 0) {
	            					break;
	            				}
	            			}
	            			catch (QuararixException e) {
	            				// Reaching the query's own row ceiling ends the paging and keeps
	            				// the rows already written; any other error propagates.
	            				if (e.getErrorCode() == OlapErrorCode.OLAP_QUERY_EXCEED_QUERY_MAX_ROW) {
	            					break;
	            				}
	            				else {
	            					throw e;
	            				}
							}

						}
					} finally {
						// The caller's start index is restored even when a query fails.
						olapQueryBO.setStartIndex(startIndex);
					}
				}

	            //把列分页的属性设置回来
	            if (isColumn) {
	            	olapQueryBO.setColumnPaging(columnPaging);
	            	olapQueryBO.setColumnStartIndex(columnStartIndex);
				}


	            ExportStatus status = (ExportStatus)OlapQueryService.getInstance().getStateModule().
				getSessionAttribute("ExportStatus");
	            //如果是正常导出 再执行真正的输出流动作
	            if (!status.isInterrupted()) {
					// The final flush happens only on normal completion; periodic flushes from
					// printNewLine may already have pushed part of the text.
					pw.flush();
				}
        	}
        	finally {
				// The response stream is closed even if the query or the writing fails.
				os.close();
			}
        }
        else{
        	// Only OlapQueryBO reports can be exported.
        	throw new QuararixException(OlapErrorCode.EXPORT_ERROR);
        }
    }

    //打印一页数据
    private void printPerPage(PrintWriter pw, IResult result, OlapTableRenderer olapTableRenderer,
            String delimiter, boolean getHeader) throws IOException{
        // A row whose first cell has bofclass HIERARCHY counts as a header row. printLineCount
        // counts every written row, and headCount counts the header rows seen so far.
        int printLineCount = 0;//打印的数据行数
        int headCount = 0;//头部的行数

        List<List<OlapTableCell>> matrix = olapTableRenderer.renderMatrix(result, false);
        for (List<OlapTableCell> cellList : matrix) {
        	//第一页时，全部写入；其余的分页，只写数据部分。即：去掉头
        	if (!getHeader) {
				if (cellList.size() > 0) {
					String bofclass = cellList.get(0).getBofclass();
					//表头跳过
					if (StringUtil.equals(bofclass, "HIERARCHY")) {
						// Header rows are dropped on later pages before any counting, so
						// printLineCount counts only data rows there.
						continue;
					}
				}
			}
        	//表头的统计
        	if (cellList.size() > 0) {
				String bofclass = cellList.get(0).getBofclass();
				//表头
				if (StringUtil.equals(bofclass, "HIERARCHY")) {
					// Header rows are counted before the limit check so that, on the first page,
					// they do not use up maxRow.
					headCount++;
				}
			}
        	//超过最大行，退出循环
        	if (-1 != maxRow) {
        		// Example for the first page with 2 header rows and maxRow 3: the left side gives
        		// -1, -1, 0, 1, 2 and then 3 on the fourth data row, so both headers and 3 data
        		// rows are written.
        		if (getHeader && realStarRow + printLineCount - headCount >= maxRow
        				|| !getHeader && realStarRow + printLineCount >= maxRow) {
        			//写头时，表头行不计入最大行数
    			   break;
    			}
        	}
        	printLineCount++;
            // Line breaks go between rows, so the last row of a call has no trailing newline.
            if (printLineCount > 1) {
                printNewLine(printLineCount, pw);
            }
            int cellCount = 0;
            for (OlapTableCell cell : cellList) {
                if (cellCount++ != 0) {
                    pw.print(delimiter);
                }

				//根据值类型 添加格式（如果是字符型，那么添加双引号；如果是其它类型，那么正常打印。）
				int propsCounts = cell.getPropsMap().keySet().size();
				if (propsCounts != 0) {
					StringBuffer sub = new StringBuffer();
					int i = 0;
					Iterator<String> it = cell.getPropsMap().keySet().iterator();
					while (it.hasNext()) {
						if (i++ != 0) {
							sub.append(",");
						}
						String propName = it.next();
						sub.append(propName);
						sub.append(":");
						sub.append((String) cell.getPropsMap().get(propName));
					}
					StringBuffer sb = new StringBuffer();
					sb.append(getCellValue(cell));
					sb.append("(");
					sb.append(sub.toString());
					sb.append(")");
					//定义指标时，对表头值单独处理
					if (null != mode && mode.equalsIgnoreCase("excel") ) {
						pw.print("\t");
					}
					// CSV quoting doubles any embedded double quote, so a"b is written as "a""b".
					pw.print("\""+sb.toString().replace("\"", "\"\"")+"\"");
				}
				//如果非数字类型，那么打印的时候使用””括起来，如果是数字类型，则不需要
				else{
					//指标与维度的描述列打印动作单独处理
					//增加指标表头支持 避免年份是长整数时，隐式的转换成指数
					if (null != mode && mode.equalsIgnoreCase("excel")) {
						pw.print("\t");
					}
					// Double, Long and Integer values are written bare unless valueType is
					// displayValue; every other value type is quoted.
					if (("displayValue").equals(valueType)
							|| !(cell.getValue() instanceof Double || cell.getValue() instanceof Long || cell.getValue() instanceof Integer)) {
						pw.print("\""+String.valueOf(getCellValue(cell)).replace("\"", "\"\"")+"\"");
					}
					else{
						// With valueType value, a Double or Long prints its toString, while an
						// Integer still prints its text content.
						pw.print(getCellValue(cell));
					}
				}
            }
        }
    }

    @SuppressWarnings("unused")
	private void printParameter(PrintWriter pw, OlapQueryBO report) {
        String paramLayout = report.getParamLayout();
        JSONArray rows = JSONArray.fromString(paramLayout);
        for (int i = 0; i < rows.length(); i++) {
            boolean isBlankRow = true;
            JSONArray cols = rows.getJSONArray(i);
            for (int j = 0; j < cols.length(); j++) {
                JSONObject cell = cols.getJSONObject(j);
                String paramId = cell.getString("id");
                if (!"EMPTY".equals(paramId)) {
                    IParameter param = report.getOutputParameterById(paramId);
                    String caption = param.getAlias();
                    if (StringUtil.isNullOrEmpty(caption)){
                        caption = param.getName();
                    }
                    //取当前显示值，为空时取当前值
                    String value = null;
                    boolean noTitle = false;
                    if (param instanceof OutputOlapParameter) {
                        OutputOlapParameter apParam = (OutputOlapParameter)param;
                        //未显示到界面的参数 不导出
                        if (!apParam.isDisplay()) {
							continue;
						}
                        value = apParam.getCurrentDisplayValue();
                        if (StringUtil.isNullOrEmpty(value)) {
                            value = apParam.getCurrentValue();
                        }
                        if (apParam.isNoTitle()) {
                            noTitle = true;
                        }
                    }
                    else if (param instanceof ReportParameterBO) {
                        ReportParameterBO tpParam = (ReportParameterBO)param;
                        value = tpParam.getDisplayValue();
                        if (StringUtil.isNullOrEmpty(value)) {
							value = tpParam.getValue();
						}
                        String componentDefine = tpParam.getComponentDefine();
                        JSONObject jObj = JSONObject.fromString(componentDefine);
                        if (jObj.getBoolean("noTitle")) {
                            noTitle = true;
                        }
                    }

                    if (isBlankRow) {
						isBlankRow = false;
					}
                    if (!noTitle) {
                        pw.print(caption + ":" + value + "\t\t");
                    }
                    else {
                        pw.print(value + "\t\t");
                    }
                }
            }
            //非空行
            if (!isBlankRow) {
				//换行
                pw.println();
			}
        }
    }

    /**
     * Always returns a comma; the request is not read.
     */
    String getDelimiter(HttpServletRequest request) {
    	String delimiter = ",";
        return delimiter;
    }

    /**
     * count is the 1-based number of the row about to be written, so the writer flushes before
     * rows 1000, 2000 and so on within one printPerPage call.
     */
    private void printNewLine(int count, PrintWriter pw) throws IOException {
        pw.println();
        //每1000行对打印结果执行一次缓冲区刷新
        if (count % 1000 == 0) {
            pw.flush();
        }
    }

	public ExportType getExportType() {
		return ExportType.CSV;
	}
	
	/**
	 * 根据交叉表中value的类型 来取其字符串值
	 * @param tableCell
	 * @return
	 */
	private String getCellValue(OlapTableCell tableCell) {
		// Defaults to the cell's display text; only valueType "value" with a Double or Long swaps
		// in the raw number, e.g. 1.0E7 for a Double of ten million.
		String content = tableCell.getTextContent();
		if (null != valueType && valueType.equals("value")) {
			Object value = tableCell.getValue();
			if (value instanceof Double) {
				content = ((Double)value).toString();
			}
			else if (value instanceof Long) {
				content = ((Long)value).toString();
			}
		}
		return content;
	}

	/**
	 * The MIME type and file extension both come from ExportType.CSV.
	 */
	public String getContentType() {
		return getExportType().getContentType();
	}

	public String getExtension() {
		return getExportType().getExtension();
	}

}
