/*
 * Binds "plmc.trans.txAttrs" as lists of method-name patterns keyed by name;
 * ShardingDataSourceConfig reads the "txAttrRw" and "trAttrRead" entries.
 */
package com.teltenor.framework.skeleton;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "plmc.trans")
public class TxAttrConfig {

    private Map<String, String[]> txAttrs = new HashMap<>();

    public Map<String, String[]> getTxAttrs() { return txAttrs; }

    public void setTxAttrs(Map<String, String[]> txAttrs) { this.txAttrs = txAttrs; }
}
