/*
 * Starts the example application and registers the MyBatis-Plus interceptor chain it uses.
 */
package com.teltenor.framework;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：在 com.teltenor.framework 包下启动，组件扫描与 @Mapper 扫描覆盖框架的全部模块
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * MyBatis-Plus 分页
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The pagination interceptor adds MariaDB LIMIT clauses and a count query to paged
        // queries. Without this bean, MyBatis-Plus page parameters would not limit the SQL.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
