/*
 * Holds watermark settings as strings in two roles: as a Spring prototype bean whose fields are
 * filled from the watermark properties, and as an embeddable whose fields become columns of the
 * owning entity. A bean obtained from Spring carries the configured defaults. An instance that JPA
 * creates while loading an entity is not processed by Spring, so its values come only from the
 * database. The accessors only read and write the fields, with no parsing or checks.
 */
package de.is2.sign.service.model;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Embeddable
@Component
@Scope("prototype")
public class WaterMarkConfig {

	@Column(length = 500000)
	@Size(max = 500000)
	@Value("${watermark.content}")
	private String watermarkContent;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.color}")
	private String watermarkColor;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.border}")
	private String watermarkBorder;

	/**
	 * No property feeds this field, so on a fresh bean it stays null until set.
	 */
	@Column(length = 500)
	@Size(max = 500)
	private String watermarkDocuments;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.font}")
	private String watermarkFont;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.size}")
	private String watermarkSize;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.position}")
	private String watermarkPosition;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.pages}")
	private String watermarkPages;

	@Column(length = 500)
	@Size(max = 500)
	@Value("${watermark.orientation}")
	private String watermarkOrientation;

	public String getWatermarkDocuments() {
		return watermarkDocuments;
	}

	public void setWatermarkDocuments(final String watermarkDocuments) {
		this.watermarkDocuments = watermarkDocuments;
	}

	public String getWatermarkBorder() {
		return watermarkBorder;
	}

	public void setWatermarkBorder(final String watermarkBorder) {
		this.watermarkBorder = watermarkBorder;
	}

	public String getWatermarkSize() {
		return watermarkSize;
	}

	public void setWatermarkSize(final String watermarkSize) {
		this.watermarkSize = watermarkSize;
	}

	public String getWatermarkContent() {
		return watermarkContent;
	}

	public void setWatermarkContent(final String watermarkContent) {
		this.watermarkContent = watermarkContent;
	}

	public String getWatermarkColor() {
		return watermarkColor;
	}

	public void setWatermarkColor(final String watermarkColor) {
		this.watermarkColor = watermarkColor;
	}

	/**
	 * @return the watermarkFont
	 */
	public String getWatermarkFont() {
		return watermarkFont;
	}

	/**
	 * @param watermarkFont the watermarkFont to set
	 */
	public void setWatermarkFont(final String watermarkFont) {
		this.watermarkFont = watermarkFont;
	}

	/**
	 * @return the watermarkPosition
	 */
	public String getWatermarkPosition() {
		return watermarkPosition;
	}

	/**
	 * @param watermarkPosition the watermarkPosition to set
	 */
	public void setWatermarkPosition(final String watermarkPosition) {
		this.watermarkPosition = watermarkPosition;
	}

	/**
	 * @return the watermarkPages
	 */
	public String getWatermarkPages() {
		return watermarkPages;
	}

	/**
	 * @param watermarkPages the watermarkPages to set
	 */
	public void setWatermarkPages(final String watermarkPages) {
		this.watermarkPages = watermarkPages;
	}

	/**
	 * @return the watermarkOrientation
	 */
	public String getWatermarkOrientation() {
		return watermarkOrientation;
	}

	/**
	 * @param watermarkOrientation the watermarkOrientation to set
	 */
	public void setWatermarkOrientation(final String watermarkOrientation) {
		this.watermarkOrientation = watermarkOrientation;
	}
}
