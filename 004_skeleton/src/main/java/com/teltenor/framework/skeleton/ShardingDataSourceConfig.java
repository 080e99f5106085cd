/*
 * Builds the application's single DataSource from ShardingMasterSlaveConfig and applies one
 * transaction policy to it. The policy covers every method of classes whose names end in Service.
 * The data source is the plain "ds_master" source for Dameng ("dmdb") or when no read/write rule
 * is configured. Otherwise it is a ShardingSphere read/write-splitting source. The transaction
 * manager, the interceptor and the advisor call each other's bean methods in a chain: advisor →
 * interceptor → manager → data source. As a @Configuration class, those calls resolve to the same
 * singleton beans rather than new instances.
 */
package com.teltenor.framework.skeleton;

import com.teltenor.framework.skeleton.refer.util.ContextUtil;
import com.teltenor.framework.skeleton.util.SeataUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.shardingsphere.driver.api.ShardingSphereDataSourceFactory;
import org.apache.shardingsphere.infra.config.rule.RuleConfiguration;
import org.apache.shardingsphere.readwritesplitting.api.ReadwriteSplittingRuleConfiguration;
import org.apache.shardingsphere.single.api.config.SingleRuleConfiguration;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@Configuration
@EnableConfigurationProperties( {ShardingMasterSlaveConfig.class, TxAttrConfig.class})
public class ShardingDataSourceConfig {

    // Defaults to null when the Eureka property is absent; it is handed to SeataUtils as is.
    @Value("${eureka.client.serviceUrl.defaultZone:#{null}}")
    private String serviceUrl;

    @Autowired(required = false)
    private ShardingMasterSlaveConfig shardingMasterSlaveConfig;

    @Autowired(required = false)
    private TxAttrConfig txAttrConfig;

    // Only the exact value "dmdb" changes behaviour; every other value, including the mysql
    // default, takes the ShardingSphere path.
    @Value("${database.dbtype:mysql}")
    private String dbType;

    @Bean("contextUtil")
    public ContextUtil contextUtil() {
        return new ContextUtil();
    }

    @Bean("dataSource")
    public DataSource masterSlaveDataSource() {
        System.out.println("******************使用" + this.dbType + "数据库******************");
        DataSource dataSource = null;
        // With no bound master/slave config, nothing is built and the bean returned is null.
        if (this.shardingMasterSlaveConfig != null) {
            HashMap<String, DataSource> dataSourceMap = new HashMap<>();
            System.out.println("******************shardingMasterSlaveConfig.getDataSources() == null ? =>"+ Objects.equals(this.shardingMasterSlaveConfig.getDataSources(), null) + " ******************");
            dataSourceMap.putAll(this.shardingMasterSlaveConfig.getDataSources());

            try {
                // Seata is always given the "ds_master" source, whichever data source is finally
                // returned.
                SeataUtils.getInstance().setServiceUrl(serviceUrl);
                SeataUtils.getInstance().setDataSource(this.shardingMasterSlaveConfig.getDataSources().get("ds_master"));

                if (Objects.equals("dmdb", this.dbType)) {
                    // 达梦数据库直接使用主库数据源，不走读写分离
                    dataSource = this.shardingMasterSlaveConfig.getDataSources().get("ds_master");

                } else {
                    ReadwriteSplittingRuleConfiguration masterSlaveRuleConfig = this.shardingMasterSlaveConfig.getMasterSlaveRule();
                    if(masterSlaveRuleConfig != null) {
                        List<RuleConfiguration> ruleConfigs = new ArrayList<>();
                        ruleConfigs.add(masterSlaveRuleConfig);
                        // The single-table rule "*.*" covers tables that are not named in the
                        // read/write rule, so they still route through the ShardingSphere source.
                        ruleConfigs.add(new SingleRuleConfiguration(Collections.singletonList("*.*"), null));
                        // The map holds every configured source by name, and the read/write rule
                        // refers to those names.
                        dataSource = ShardingSphereDataSourceFactory.createDataSource(dataSourceMap, ruleConfigs, new Properties());
                    }
                    else
                        dataSource = dataSourceMap.get("ds_master");
                }
            } catch (SQLException e) {
                throw new IllegalStateException("创建读写分离数据源失败", e);
            }
        }

        // This is the raw master source, the ShardingSphere wrapper, or null, as decided above.
        return dataSource;
    }

    @Bean
    public DataSourceTransactionManager getTransactionManager() {
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
        // Calling the bean method here returns the container's "dataSource" singleton, so
        // transactions and DAOs share one source.
        transactionManager.setDataSource(masterSlaveDataSource());
        return transactionManager;
    }

    /**
     * 事物增强
     */
    @Bean
    public TransactionInterceptor getTxAdvice() {
        DefaultTransactionAttribute txAttrRequire = new DefaultTransactionAttribute();
        txAttrRequire.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        DefaultTransactionAttribute txAttrRequireReadonly = new DefaultTransactionAttribute();
        txAttrRequireReadonly.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        txAttrRequireReadonly.setReadOnly(true);

        NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();
        if (this.txAttrConfig != null) {
            Map<String, String[]> txAttrMap = this.txAttrConfig.getTxAttrs();
            // Method-name patterns listed under "txAttrRw" get REQUIRED propagation with
            // read/write access.
            String[] txAttrRw = txAttrMap.get("txAttrRw");
            if (txAttrRw != null && txAttrRw.length > 0) {
                for (String rw : txAttrRw) {
                    source.addTransactionalMethod(rw, txAttrRequire);
                }
            }

            // The read-only patterns are read from the key "trAttrRead", so configuration must use
            // exactly that spelling.
            String[] txAttrRead = txAttrMap.get("trAttrRead");
            if (txAttrRead != null && txAttrRead.length > 0) {
                for (String read : txAttrRead) {
                    source.addTransactionalMethod(read, txAttrRequireReadonly);
                }
            }
        }
        // Spring prefers an exact method name, and otherwise the longest matching pattern. So this
        // catch-all read/write rule applies only to methods that no configured pattern matches.
        source.addTransactionalMethod("*", txAttrRequire);

        TransactionInterceptor interceptor = new TransactionInterceptor();
        // The interceptor and the advisor use the same manager bean, tying every advised method to
        // this data source.
        interceptor.setTransactionManager(getTransactionManager());
        interceptor.setTransactionAttributeSource(source);
        return interceptor;
    }

    /**
     * 为名称以Service结尾的类的方法织入事务增强
     */
    @Bean
    public DefaultPointcutAdvisor defaultPointcutAdvisor() {
        DefaultPointcutAdvisor pointcutAdvisor = new DefaultPointcutAdvisor();
        pointcutAdvisor.setAdvice(getTxAdvice());
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // This matches public methods of any type in any package whose simple name ends in
        // "Service", including interfaces that such beans implement.
        pointcut.setExpression("execution (* *..*Service.*(..))");
        pointcutAdvisor.setPointcut(pointcut);
        return pointcutAdvisor;
    }
}
