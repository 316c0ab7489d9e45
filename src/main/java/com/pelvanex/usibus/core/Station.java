/*
 * Mutable record for one stop: the id used by lookups and saved as the active station, the short
 * tab title, the full name used in reminder texts, a visibility flag, and drawable resource ids
 * for the tab icon and background. Station does not override equals, so lookups such as indexOf
 * compare instances, not ids.
 */
package com.pelvanex.usibus.core;

public class Station {
	
	public Station(int id, String tabTitle, String stationTitle, boolean visible, int tabIcon, int backgroundImage) {
		this.id = id;
		this.tabTitle = tabTitle;
		this.stationTitle = stationTitle;
		this.visible = visible;
		setTabIcon(tabIcon);
		setBackgroundImage(backgroundImage);
	}
	
	private int id;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	private String tabTitle;
	public String getTabTitle() {
		return tabTitle;
	}
	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}
	private String stationTitle;
	public String getStationTitle() {
		return stationTitle;
	}
	public void setStationTitle(String stationTitle) {
		this.stationTitle = stationTitle;
	}
	private boolean visible;
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	private int tabIcon;

	public int getTabIcon() {
		return tabIcon;
	}

	public void setTabIcon(int tabIcon) {
		this.tabIcon = tabIcon;
	}

	private int backgroundImage;

	public int getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(int backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
}
