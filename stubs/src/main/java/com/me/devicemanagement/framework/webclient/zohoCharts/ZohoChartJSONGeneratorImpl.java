// Stand-in for the host framework's chart JSON builder: canvas, series, metadata and legend of one chart from its data producer.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import java.util.HashMap;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ZohoChartJSONGeneratorImpl {
    protected HashMap parameterMap = new HashMap();
    protected String xmlFileName;
    protected GraphDataProducer graphDataProducer;
    protected String chartName;
    protected Map<String, Object> zohoChartProps = new HashMap<>();

    public void init(String chartName, String xmlFileName, GraphDataProducer producer, HashMap parameterMap) {
        this.chartName = chartName;
        this.xmlFileName = xmlFileName;
        this.graphDataProducer = producer;
        if (parameterMap != null) this.parameterMap = parameterMap;
    }

    public JSONObject constructChartData() {
        JSONObject chart = new JSONObject();
        chart.put("canvas", constructCanvasData());
        chart.put("seriesdata", constructSeriesData());
        chart.put("metadata", constructMetaData("", ""));
        chart.put("legend", constructLegendJSON(chartName));
        return chart;
    }

    public JSONObject constructCanvasData() {
        JSONObject title = new JSONObject();
        try {
            title.put("text", graphDataProducer.getChartProps(chartName, parameterMap).get("title"));
        } catch (Exception e) {
            title.put("text", chartName);
        }
        JSONObject canvas = new JSONObject();
        canvas.put("title", title);
        return canvas;
    }

    public JSONObject constructSeriesData() {
        JSONArray data = new JSONArray();
        try {
            for (GraphEntry entry : graphDataProducer.getGraphColumnsWithValues(chartName, parameterMap)) {
                JSONArray point = new JSONArray();
                point.add(entry.getLabel());
                point.add(entry.getValue());
                data.add(point);
            }
        } catch (Exception e) {
            throw new IllegalStateException("chart data of " + chartName, e);
        }
        JSONArray series = new JSONArray();
        series.add(data);
        JSONObject seriesData = new JSONObject();
        seriesData.put("chartdata", series);
        return seriesData;
    }

    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        JSONObject x = new JSONObject();
        x.put("dataindex", 0);
        x.put("columnname", xAxisLabel);
        x.put("datatype", "ordinal");
        JSONObject numeric = new JSONObject();
        numeric.put("format", new JSONObject());
        JSONObject y = new JSONObject();
        y.put("dataindex", 1);
        y.put("columnname", yAxisLabel);
        y.put("datatype", "numeric");
        y.put("numeric", numeric);
        JSONArray columns = new JSONArray();
        columns.add(x);
        columns.add(y);
        JSONObject meta = new JSONObject();
        meta.put("columns", columns);
        return meta;
    }

    public JSONObject constructLegendJSON(String chartName) {
        JSONObject legend = new JSONObject();
        legend.put("enabled", true);
        return legend;
    }
}
