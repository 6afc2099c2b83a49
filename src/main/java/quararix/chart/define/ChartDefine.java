package quararix.chart.define;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

import quararix.net.sf.json.JSONObject;

/**
 * A saved chart: the resource it belongs to, its type, its define (JSON) and the external define
 * (JSON) of the module that draws it.
 */
@Entity
@Table(name = "t_chartdefine")
@NamedQueries({
		// The positional parameter takes the resource id, and charts come back in id order.
		@NamedQuery(name = "ChartDefine.getByResId", query = "from ChartDefine c where c.resId = ? order by c.id") })
public class ChartDefine implements Cloneable {
	private String id;
	private String resId;
	private String chartType;
	// Kept as JSON text; read it through getChartDefineJSONObject.
	private String chartDefine;
	private String externalDefine;
	private List<ChartField> chartFields;

	// The mapping annotations sit on the getters, so every getter that is not a column needs
	// @Transient, as below.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Column(name = "c_charttype")
	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	@Column(name = "c_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getChartDefine() {
		return chartDefine;
	}

	public void setChartDefine(String chartDefine) {
		this.chartDefine = chartDefine;
	}

	@Column(name = "c_externaldefine")
	@Type(type = "quararix.repository.StringClobType")
	public String getExternalDefine() {
		return externalDefine;
	}

	public void setExternalDefine(String externalDefine) {
		this.externalDefine = externalDefine;
	}

	/**
	 * The fields placed on the axes, rebuilt from the data each time the chart is drawn.
	 */
	@Transient
	public List<ChartField> getChartFields() {
		return chartFields;
	}

	public void setChartFields(List<ChartField> chartFields) {
		this.chartFields = chartFields;
	}

	/**
	 * The define as a JSON object; an empty object when there is none.
	 */
	@Transient
	public JSONObject getChartDefineJSONObject() {
		// Each call parses the text again, so changes to the returned object never reach
		// chartDefine. Blank text counts as none.
		return chartDefine == null || chartDefine.trim().length() == 0 ? new JSONObject()
				: JSONObject.fromObject(chartDefine);
	}

	/**
	 * The width in pixels from the define's "width", 600 when it has none.
	 */
	@Transient
	public int getWidth() {
		return getChartDefineJSONObject().optInt("width", 600);
	}

	/**
	 * The height in pixels from the define's "height", 400 when it has none.
	 */
	@Transient
	public int getHeight() {
		return getChartDefineJSONObject().optInt("height", 400);
	}

	@Override
	public ChartDefine clone() {
		try {
			// The copy is shallow: it shares the chartFields list with this define, and the
			// strings are immutable.
			return (ChartDefine) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
