/*
 * Builds the JSON for a chart by taking the parent's chart data and adding canvas, series,
 * metadata, legend and a chart object whose axes and plot options (bar and pie) are filled from
 * zohoChartProps. The axis titles are message keys from the chart's own properties, resolved
 * through I18N. constructChartData drives the whole build and calls the overridden
 * constructMetaData and constructLegendJSON, so their changes land in the result. After the tree
 * is built, the pie data labels are overwritten in place with fixed values. All work after the
 * parent call sits in one try block, so a failure returns the partly filled object instead of
 * throwing.
 */
package com.me.rmm.util.chart;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RMMChartGenerator extends ZohoChartJSONGeneratorImpl {

	private static Logger logger = Logger.getLogger("RMMLogger");

	@Override
	public JSONObject constructChartData() {
		JSONObject chartData = super.constructChartData();
		try {
			// The XML name goes into the shared parameterMap before getChartProps reads it, so the
			// lookup of the axis label keys sees it.
			parameterMap.put("XML_NAME", xmlFileName);

			HashMap<String, String> chartProps = graphDataProducer.getChartProps(chartName, parameterMap);

			// Both labels are message keys from the chart properties, resolved with no arguments;
			// the results feed both the metadata columns and the axis label objects below.
			String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"), new Object[0]);
			String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"), new Object[0]);

			chartData.put("canvas", constructCanvasData());     // chartData
			chartData.put("seriesdata", constructSeriesData()); // chartData
			chartData.put("metadata", constructMetaData(xAxisLabelName, yAxisLabelName)); // chartData

			// Main Chart Object aka. "Chart"
			JSONObject chartObj = new JSONObject();

			// Axes Object and its Sub Object
			JSONObject axesObj = new JSONObject();                          // holds xaxis and yaxis
			JSONObject eventObj = new JSONObject();                         // events
			JSONObject xAxesObj = new JSONObject();                         // entire xaxes object (includes label & ticklabel)
			JSONObject tickLabel = new JSONObject();                        // xaxes ticklabel object
			JSONObject yAxesObj = new JSONObject();                         // entire yaxes object
			JSONObject xAxisLabel = new JSONObject();                       // xaxes label
			JSONObject yAxisLabel = new JSONObject();                       // yaxes label
			JSONArray yAxesArr = new JSONArray();

			//plot level objects
			JSONObject pieInnerLabelObj = new JSONObject();
			JSONObject dataLabelObj = new JSONObject();
			JSONObject pieObj = new JSONObject();
			JSONObject barObj = new JSONObject();
			JSONObject plotOptionObj = new JSONObject();
			JSONObject plotObj = new JSONObject();

			//yaxes grid Object
			JSONObject yGridObj = new JSONObject();

			// axes
			xAxisLabel.put("text", xAxisLabelName);
			xAxisLabel.put("fontSize", zohoChartProps.get("xAxisLabelFontSize"));
			xAxisLabel.put("marginTop", zohoChartProps.get("xAxisLabelMarginTop"));

			// Click and double-click on the x-axis tick labels take the same xAxisLabelClick
			// value.
			eventObj.put("click", zohoChartProps.get("xAxisLabelClick"));
			eventObj.put("doubleclick", zohoChartProps.get("xAxisLabelClick"));

			yAxisLabel.put("text", yAxisLabelName);
			yAxisLabel.put("fontSize", zohoChartProps.get("yAxisLabelFontSize"));
			yAxisLabel.put("marginRight", zohoChartProps.get("yAxisLabelMarginRight"));

			xAxesObj.put("label", xAxisLabel);
			tickLabel.put("alignMode", zohoChartProps.get("xAxisRotation"));
			tickLabel.put("fontSize", zohoChartProps.get("TickLabelFontSize"));
			tickLabel.put("events", eventObj);
			xAxesObj.put("ticklabel", tickLabel);

			//yaxes level

			yAxesObj.put("label", yAxisLabel);
			yGridObj.put("color", zohoChartProps.get("yAxesGridColor"));
			yGridObj.put("strokeWidth", zohoChartProps.get("yAxesGridStrokeWidth"));
			yAxesObj.put("grid", yGridObj);

			//next level
			tickLabel = new JSONObject();
			eventObj = new JSONObject();

			// events
			eventObj.put("cursor", zohoChartProps.get("yAxisLabelCursorType"));

			tickLabel.put("events", eventObj);
			yAxesObj.put("ticklabel", tickLabel);
			yAxesArr.add(yAxesObj);

			axesObj.put("xaxis", xAxesObj);
			// The y axis is stored as a one-element array, while the x axis is a single object.
			axesObj.put("yaxis", yAxesArr);

			// Axes construction complete
			chartObj.put("axes", axesObj);

			//Plot related Objects

			// inner label objects
			pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
			pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));

			dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
			dataLabelObj.put("innerLabel", pieInnerLabelObj);
			dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));

			pieObj.put("datalabels", dataLabelObj);
			pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
			pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));

			barObj.put("maxBandWidth", zohoChartProps.get("PlotMaxBandwidth"));


			plotOptionObj.put("bar",barObj);
			plotOptionObj.put("pie",pieObj);

			plotObj.put("plotoptions", plotOptionObj);

			chartObj.put("plot", plotObj);

			// Construct Chart Object
			chartData.put("chart", chartObj);
			chartData.put("legend", constructLegendJSON(chartName));

			// override the pie data label settings
			JSONObject chart = (JSONObject) chartData.get("chart");
			JSONObject plot = (JSONObject) chart.get("plot");
			JSONObject plotOptions = (JSONObject) plot.get("plotoptions");

			JSONObject pie = (JSONObject) plotOptions.get("pie");
			JSONObject dataLabels = (JSONObject) pie.get("datalabels");
			dataLabels.put("showAs", "x");
			dataLabels.put("type", "circular");

		}
		catch (Exception e) {
			// Any failure after super.constructChartData, including a missing key in the casts
			// above, leaves chartData with only the keys set so far, and that object is still
			// returned.
			logger.log(Level.WARNING, "Exception in constructing OSD Chart data...", e);
		}
		return chartData;
	}

	@Override
	public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
		// The casts expect the parent's columns array to have at least two entries, the second
		// holding numeric.format; when this is called from constructChartData, a mismatch is
		// caught and logged there.
		JSONObject metaData =super.constructMetaData(xAxisLabel, yAxisLabel);
		JSONArray columns = (JSONArray) metaData.get("columns");
		JSONObject yaxisColumn = (JSONObject) columns.get(1);
		JSONObject yaxisDataType = (JSONObject) yaxisColumn.get("numeric");
		JSONObject yaxisDataFormat = (JSONObject) yaxisDataType.get("format");
		//add code here if you have any other customization to be done in the metadata.
		return metaData;
	}

	@Override
	public JSONObject constructLegendJSON(String chartName) {
		JSONObject legendJSON =super.constructLegendJSON(chartName);
		// The legend is turned off whatever the parent put in it.
		legendJSON.put("enabled", false);
		return legendJSON;
	}
}
