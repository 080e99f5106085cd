-- 扩展字段数据表（MariaDB / MySQL）：每个业务 id 一行，business_data 为扩展字段 JSON
CREATE TABLE IF NOT EXISTS plmc_custom_businessdata (
    id               BIGINT       NOT NULL COMMENT '主键',
    business_id      BIGINT       NOT NULL COMMENT '业务对象 id',
    business_data    LONGTEXT     NULL COMMENT '扩展字段 JSON',
    sequence         INT          NULL COMMENT '序号',
    tenant_id        BIGINT       NULL COMMENT '租户 id',
    create_user_id   BIGINT       NULL,
    create_user_code VARCHAR(64)  NULL,
    create_user_name VARCHAR(128) NULL,
    create_time      DATETIME     NULL,
    update_user_id   BIGINT       NULL,
    update_user_code VARCHAR(64)  NULL,
    update_user_name VARCHAR(128) NULL,
    update_time      DATETIME     NULL,
    dr               INT          NOT NULL DEFAULT 0 COMMENT '删除标记',
    version          INT          NULL,
    PRIMARY KEY (id),
    KEY idx_custom_businessdata_business_id (business_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '扩展字段数据';
