<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Iterator,quararix.olap.OlapQueryService,quararix.olap.query.IResult,quararix.olap.query.client.OlapTableCell,quararix.olap.query.client.OlapTableRenderer"%>
<%
	String clientId = (String) request.getAttribute("clientId");
	IResult olapResult = (IResult) request.getAttribute("olapResult");
	Iterator<OlapTableCell> cells = new OlapTableRenderer(OlapQueryService.getInstance().getOlapQueryBO(clientId))
			.render(olapResult, Boolean.TRUE.equals(request.getAttribute("showParent")));
%>
<table class="olaptable" id="olaptable_<%=clientId%>">
<%
	while (cells.hasNext()) {
		OlapTableCell cell = cells.next();
		if (cell.isRowHeader())
			out.print("<tr>");
		out.print("<td rowspan=\"" + cell.getRowSpan() + "\" colspan=\"" + cell.getColSpan() + "\">"
				+ cell.getHtmlTextContent() + "</td>");
		if (cell.isRowEnd())
			out.println("</tr>");
	}
%>
</table>
