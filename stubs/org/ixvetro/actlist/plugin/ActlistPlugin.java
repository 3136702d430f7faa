// Stand-in for the org.ixvetro actlist library's plugin type (not served by any reachable registry):
// the program only passes it on to AbstractViewer.
package org.ixvetro.actlist.plugin;

public interface ActlistPlugin {
}
