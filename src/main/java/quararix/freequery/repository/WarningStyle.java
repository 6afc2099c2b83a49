/*
 * Maps a warning style to t_ap_warning_style: its number, type, font and background colors, and
 * image address. The named query lists every style by number, and WarningStyleDAO uses it both for
 * listing and for choosing the next number.
 */
package quararix.freequery.repository;

import javax.persistence.*;

/**
 * A warning style: the look (font and background color or image) a warning gives a cell, known by its number.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "WarningStyle.getAll", query = "from WarningStyle s order by s.number") })
@Table(name = "t_ap_warning_style")
public class WarningStyle extends FreeQueryResource {
	// The mapping does not make this unique. WarningStyleDAO.getStyleNo gives a new style the
	// highest number plus one, or 1 when there are none; for example, styles 1, 2 and 5 give 6.
	@Column(name = "c_number")
	private int number;

	@Column(name = "c_type")
	private String type;

	@Column(name = "c_fontcolor")
	private String fontColor;

	@Column(name = "c_backgroundcolor")
	private String backgroundColor;

	@Column(name = "c_imageurl")
	private String imageURL;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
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
}
