/*
 * Maps a field of a Java query to t_javaquerydefinefield: its value type, the data format it is
 * shown with, and the query it belongs to.
 */
package quararix.freequery.repository;

import javax.persistence.*;
import quararix.util.ValueType;

/**
 * A field of a Java query.
 */
@Entity
@Table(name = "t_javaquerydefinefield")
public class JavaQueryDefineField extends FreeQueryResource {
	/**
	 * Kept as plain text, not as a reference to a DataFormat row.
	 */
	@Column(name = "c_dataformat")
	private String dataFormat;

	@Enumerated(EnumType.STRING)
	@Column(name = "c_datatype")
	private ValueType dataType;

	/**
	 * This is the owning side of JavaQueryDefine.fields, so c_defineid is written from this
	 * reference.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_defineid")
	private JavaQueryDefine queryDefine;

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public JavaQueryDefine getQueryDefine() {
		return queryDefine;
	}

	public void setQueryDefine(JavaQueryDefine queryDefine) {
		this.queryDefine = queryDefine;
	}
}
