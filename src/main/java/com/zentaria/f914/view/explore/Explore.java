/*
 * Viewer with no behavior of its own; construction goes straight to AbstractViewer's no-argument
 * constructor.
 */
package com.zentaria.f914.view.explore;

import org.silentsoft.ui.viewer.AbstractViewer;

public class Explore extends AbstractViewer {

	public Explore() {
		super();
	}

}
