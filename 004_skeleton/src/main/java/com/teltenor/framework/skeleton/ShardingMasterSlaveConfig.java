/*
 * Binds the properties under plmc.sharding to named Hikari pools and to the fields that describe a
 * read/write splitting rule. Spring fills the fields through the setters. getMasterSlaveRule then
 * builds a ShardingSphere rule from whatever values are present at call time. That rule sends
 * writes to the master and reads to the slave list. Each call builds a new rule object, so the
 * setters must have run before it is read.
 */
package com.teltenor.framework.skeleton;

import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.shardingsphere.infra.algorithm.core.config.AlgorithmConfiguration;
import org.apache.shardingsphere.readwritesplitting.api.ReadwriteSplittingRuleConfiguration;
import org.apache.shardingsphere.readwritesplitting.api.rule.ReadwriteSplittingDataSourceRuleConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 读写分离数据源配置（plmc.sharding）：dataSources 为按名称的 Hikari 连接池（ds_master 及从库），
 * name、masterDataSourceName、slaveDataSourceNames 组成读写分离规则，从库轮询（ROUND_ROBIN）。
 */
@ConfigurationProperties(prefix = "plmc.sharding")
public class ShardingMasterSlaveConfig {

    /**
     * 数据源，key 为数据源名称；yml 中含下划线的名称写作 "[ds_master]"
     */
    private Map<String, HikariDataSource> dataSources = new HashMap<>();

    /**
     * 读写分离数据源名称
     */
    private String name;

    /**
     * Key into dataSources for the write source. A blank value means no rule is built.
     */
    private String masterDataSourceName;

    /**
     * Keys into dataSources for reads. The list is passed to the rule as it is, including when it
     * is empty.
     */
    private List<String> slaveDataSourceNames = new ArrayList<>();

    public Map<String, HikariDataSource> getDataSources() {
        return dataSources;
    }

    public void setDataSources(Map<String, HikariDataSource> dataSources) {
        this.dataSources = dataSources;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterDataSourceName() {
        return masterDataSourceName;
    }

    public void setMasterDataSourceName(String masterDataSourceName) {
        this.masterDataSourceName = masterDataSourceName;
    }

    public List<String> getSlaveDataSourceNames() {
        return slaveDataSourceNames;
    }

    public void setSlaveDataSourceNames(List<String> slaveDataSourceNames) {
        this.slaveDataSourceNames = slaveDataSourceNames;
    }

    /**
     * 读写分离规则，未配置名称或主库时为 null
     */
    public ReadwriteSplittingRuleConfiguration getMasterSlaveRule() {
        // Both names are required. A null return tells the caller that no read/write splitting is
        // configured.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(masterDataSourceName)) {
            return null;
        }
        // The balancer name is derived from the rule name, so name "ds" gives "ds_load_balancer".
        // The same string links the data-source rule to the one balancer entry below.
        String loadBalancerName = name + "_load_balancer";
        ReadwriteSplittingDataSourceRuleConfiguration dataSourceRule = new ReadwriteSplittingDataSourceRuleConfiguration(
                name, masterDataSourceName, slaveDataSourceNames, loadBalancerName);
        // ROUND_ROBIN with empty properties cycles reads through the slave names in turn.
        Map<String, AlgorithmConfiguration> loadBalancers = Collections.singletonMap(loadBalancerName,
                new AlgorithmConfiguration("ROUND_ROBIN", new Properties()));
        return new ReadwriteSplittingRuleConfiguration(Collections.singletonList(dataSourceRule), loadBalancers);
    }
}
