<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<div class="olapquery">
	<div class="olapquery-toolbar"></div>
	<div class="olapquery-parameters"></div>
	<div class="olapquery-table"></div>
	<div class="olapquery-chart"></div>
</div>
