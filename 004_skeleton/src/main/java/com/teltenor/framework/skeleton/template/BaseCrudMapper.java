package com.teltenor.framework.skeleton.template;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * @desc 基础mapper,自定义通用的mp方法 降低耦合
 */

public interface BaseCrudMapper<T> extends BaseMapper<T> {

}
