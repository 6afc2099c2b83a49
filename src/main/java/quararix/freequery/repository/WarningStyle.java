package quararix.freequery.repository;

import javax.persistence.*;
import quararix.repository.IEditableResource;

/**
 * A warning style: the look (font and background color or image) a warning gives a cell, known by its number.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "WarningStyle.getAll", query = "from WarningStyle s order by s.number") })
@Table(name = "t_ap_warning_style")
public class WarningStyle implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_number")
	private int number;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_type")
	private String type;

	@Column(name = "c_fontcolor")
	private String fontColor;

	@Column(name = "c_backgroundcolor")
	private String backgroundColor;

	@Column(name = "c_imageurl")
	private String imageURL;

	@Column(name = "c_desc")
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

}
