// Stand-in for the org.ixvetro UI library's AbstractViewer (not served by any reachable registry):
// a viewer node that holds the plugin and update details it is given.
package org.ixvetro.ui.viewer;

import java.net.URI;

import javafx.scene.layout.BorderPane;
import org.ixvetro.actlist.plugin.ActlistPlugin;

public abstract class AbstractViewer extends BorderPane {

    private final ActlistPlugin plugin;
    private final boolean availableNewPlugin;
    private final URI newPluginURI;

    protected AbstractViewer() {
        this(null, false, null);
    }

    protected AbstractViewer(ActlistPlugin plugin, boolean availableNewPlugin, URI newPluginURI) {
        this.plugin = plugin;
        this.availableNewPlugin = availableNewPlugin;
        this.newPluginURI = newPluginURI;
    }
}
