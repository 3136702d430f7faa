/*
 * Viewer with no behavior of its own; construction goes straight to AbstractViewer's no-argument
 * constructor.
 */
package com.zentaria.f914.view.configuration;

import org.silentsoft.ui.viewer.AbstractViewer;

public class Configuration extends AbstractViewer {

	public Configuration() {
		super();
	}

}
