/*
 * Holds a service URL and a DataSource in one process-wide instance. The nested holder class is
 * loaded on the first getInstance call, which gives lazy, lock-free creation. The setters are
 * plain, unsynchronized field writes.
 */
package com.teltenor.framework.skeleton.util;

import javax.sql.DataSource;

public class SeataUtils {

    private String serviceUrl;
    private DataSource dataSource;

    private static class SeataUtilsHolder{
      private static final SeataUtils INSTANCE = new SeataUtils();
    }

    private SeataUtils() {}

    public static final SeataUtils getInstance(){
        return SeataUtilsHolder.INSTANCE;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

}
