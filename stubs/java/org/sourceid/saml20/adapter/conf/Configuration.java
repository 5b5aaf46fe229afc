// Stand-in for the host's SDK (PingFederate is served by no registry here); not part of the plug-in.
package org.sourceid.saml20.adapter.conf;

/**
 * The settings that an administrator gives an adapter instance; this adapter has none.
 */
public class Configuration {
}
