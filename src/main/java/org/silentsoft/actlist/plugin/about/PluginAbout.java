/*
 * Viewer built from a plugin, a new-plugin flag and a URI; it adds no logic beyond its
 * constructor.
 */
package org.silentsoft.actlist.plugin.about;

import java.net.URI;

import org.silentsoft.actlist.plugin.ActlistPlugin;
import org.silentsoft.ui.viewer.AbstractViewer;

public class PluginAbout extends AbstractViewer {

	public PluginAbout(ActlistPlugin actlistPlugin, boolean isAvailableNewPlugin, URI newPluginURI) {
		// The three arguments pass to AbstractViewer in the order received, with no null checks
		// here.
		super(actlistPlugin, isAvailableNewPlugin, newPluginURI);

	}

}
