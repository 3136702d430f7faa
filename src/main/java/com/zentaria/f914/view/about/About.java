/*
 * Viewer with no behavior of its own; construction goes straight to AbstractViewer's no-argument
 * constructor.
 */
package com.zentaria.f914.view.about;

import org.silentsoft.ui.viewer.AbstractViewer;

public class About extends AbstractViewer {

	public About() {
		super();
	}

}
