/*
 * Mutable holder for one font's parameters: an id, a print width, and a symbol's width and height.
 * It does no validation or conversion; values are stored and returned as given, and toString lists
 * all four for logging.
 */
package ru.torteza.hardware.proto.payonline;

public class FontData {
	private int id;
	private int printWidth;
	private int symbolWidth;
	private int symbolHeight;
	
	/**
	 * Leaves all four fields at zero.
	 */
	public FontData() {
		super();
	}
	
	public FontData(int id, int printWidth, int symbolWidth, int symbolHeight) {		
		this.id = id;
		this.printWidth = printWidth;
		this.symbolWidth = symbolWidth;
		this.symbolHeight = symbolHeight;
	}
	
	public int getPrintWidth() {
		return printWidth;
	}
	public void setPrintWidth(int printWidth) {
		this.printWidth = printWidth;
	}
	public int getSymbolHeight() {
		return symbolHeight;
	}
	public void setSymbolHeight(int symbolHeight) {
		this.symbolHeight = symbolHeight;
	}
	public int getSymbolWidth() {
		return symbolWidth;
	}
	public void setSymbolWidth(int symbolWidth) {
		this.symbolWidth = symbolWidth;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
		
	@Override
	public String toString() {
		return "FontData[id=" + id + ",printWidth=" + printWidth + ",symbolWidth=" + symbolWidth + ",symbolHeight=" + symbolHeight + ']';
	}
}
