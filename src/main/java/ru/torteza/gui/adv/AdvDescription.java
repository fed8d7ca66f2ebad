package ru.torteza.gui.adv;

import ru.torteza.reference.adv.Banner;

/**
 * A banner to show: the reference entry, its content type and the file path under the home.
 */
public class AdvDescription {

	private Banner banner;
	private ContentType contentType;
	private String path;

	public Banner getBanner() {
		return banner;
	}

	public void setBanner(Banner banner) {
		this.banner = banner;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
