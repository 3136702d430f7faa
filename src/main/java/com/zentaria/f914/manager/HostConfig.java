/*
 * Builds connection settings (environment, XMPP host, domain, port, resource) from an environment
 * key. Fixed per-environment defaults are set in the constructor, then overridden by a
 * region-specific NetworkSetting and port list from DynamicPortManager. Lombok @Data generates
 * accessors, so callers read the resolved values after construction.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.network.NetworkSetting;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class HostConfig {
    private static final Logger logger = LoggerFactory.getLogger(HostConfig.class);
    private String serverEnv;
    private String host;
    private String domain;
    private int port;
    private String resource;

    /**
     * "prod" and "vn" both resolve to the prod values. Any other unlisted key leaves every field
     * at its Java default (null strings, port 0) before the override runs. A null key makes the
     * string switch throw NullPointerException.
     */
    public HostConfig(String serverEnv) {

        switch (serverEnv) {
            case "prod", "vn" -> {
                this.serverEnv = "prod";
                this.host = "im.example";
                this.domain = "prod.example";
                this.port = 80;
                this.resource = "Desktop";
            }
            case "ite" -> {
                this.serverEnv = "ite";
                this.host = "im-test.example";
                this.domain = "test.example";
                this.port = 5224;
                this.resource = "Desktop";
            }
            case "in" -> {
                this.serverEnv = "in";
                this.host = "im-in.example";
                this.domain = "in.example";
                this.port = 5222;
                this.resource = "Desktop";
            }
            case "mx" -> {
                this.serverEnv = "mx";
                this.host = "im-mx.example";
                this.domain = "mx.example";
                this.port = 80;
                this.resource = "Desktop";
            }
        }
        applyDynamicPortOverride();
    }

    /**
     * The "ite" environment always keeps its fixed defaults. For other environments, each
     * non-blank setting field replaces its default. The port is replaced only by a positive first
     * entry of the region's port list: prod's 80 becomes 443 when the list starts with 443, but
     * stays 80 for an empty list or one starting with 0.
     */
    private void applyDynamicPortOverride() {
        if ("ite".equalsIgnoreCase(serverEnv)) {
            return;
        }
        NetworkSetting setting = DynamicPortManager.getSettingForCurrentRegion();
        if (setting == null) {
            return;
        }
        boolean changed = false;
        if (StringUtils.isNotBlank(setting.xmppHost)) {
            this.host = setting.xmppHost;
            changed = true;
        }
        if (StringUtils.isNotBlank(setting.xmppDomain)) {
            this.domain = setting.xmppDomain;
            changed = true;
        }
        List<Integer> ports = DynamicPortManager.getXmppPortsForCurrentRegion(this.port);
        if (!ports.isEmpty() && ports.get(0) > 0) {
            this.port = ports.get(0);
            changed = true;
        }
        // Logs only when at least one value was replaced.
        if (changed) {
            logger.info("[DynamicPort] apply HostConfig region={} host={} domain={} port={}",
                    DynamicPortManager.resolveCurrentRegionId(), host, domain, port);
        }
    }
}
