/*
 * Exposes two POST endpoints that run a caller-supplied, Base64-encoded SQL query through
 * ICommonReportService and deliver the rows. parse returns the rows in the response. attachData
 * runs the query only when the return type is "mq" and a queue name is given, then publishes the
 * rows with RabbitTemplate as the JSON body of an MqMessage. Both decode the SQL and, when it is
 * not blank, apply the same three checks in order: a forbidden-keyword scan, a semicolon ban and
 * checkSelect.
 */
package com.teltenor.framework.skeleton.report.controller;

import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.response.CommonResponse;
import com.teltenor.framework.mq.common.MqMessage;
import com.teltenor.framework.skeleton.report.param.CommonReportParam;
import com.teltenor.framework.skeleton.report.service.ICommonReportService;
import com.teltenor.framework.skeleton.util.JdkBase64Util;

import java.io.Serializable;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;
import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("common/report")
public class CommonReportController implements Serializable {

    private static final long serialVersionUID = 8227497523478327706L;

    @Autowired
    private ICommonReportService commonReportService;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @RequestMapping(value = "parse", method = {RequestMethod.POST})
    public @ResponseBody CommonResponse<List<JSONObject>> parse(@RequestBody CommonReportParam reportParam){
        String sqlContent = reportParam.getSqlContent();
        //对sql base64解码
        sqlContent = JdkBase64Util.decode(sqlContent);
        //禁止执行非查询语句
        if(StringUtils.isNotBlank(sqlContent)){
            // Tokens are whole whitespace-separated words compared case-insensitively, so
            // "delete_flag" in "select * from t where delete_flag = 0" does not match "delete".
            String[] sqlContentArr = sqlContent.split("\\s+");
            for(String field : sqlContentArr){
                field = field.toLowerCase();
                if("drop".equals(field)||"insert".equals(field)||"update".equals(field)||"delete".equals(field)){
                    throw new BusinessException("执行sql中不允许含有drop、insert、update、delete关键字。");
                }
            }
            // Any semicolon, including one inside a string literal, rejects the query.
            if(sqlContent.toLowerCase().indexOf(";")!=-1){
                throw new BusinessException("执行sql中不允许含有 ; 关键字。");
            }
            checkSelect(sqlContent);
        }
        // Blank decoded SQL skips every check and goes to the service unchanged, together with the
        // dataset type and parameters.
        List<JSONObject> resultList =  commonReportService.queryReportList(sqlContent,reportParam.getDatasetType(),reportParam.getParams());
        return CommonResponse.success(resultList);
    }

    @RequestMapping(value = "attachData", method = {RequestMethod.POST})
    public @ResponseBody CommonResponse<String> attachData(@RequestBody CommonReportParam reportParam){
        //判断是否采用MQ返回消息
        if("mq".equals(reportParam.getDataReturnType())&&StringUtils.isNotBlank(reportParam.getSendQueueName())){
            // The query runs and the message is published within this request, before the reply is
            // returned.
            String sqlContent = reportParam.getSqlContent();
            //对sql base64解码
            sqlContent = JdkBase64Util.decode(sqlContent);
            //禁止执行非查询语句
            if(StringUtils.isNotBlank(sqlContent)){
                String[] sqlContentArr = sqlContent.split("\\s+");
                for(String field : sqlContentArr){
                    field = field.toLowerCase();
                    if("drop".equals(field)||"insert".equals(field)||"update".equals(field)||"delete".equals(field)){
                        throw new BusinessException("执行sql中不允许含有drop、insert、update、delete关键字。");
                    }
                }
                if(sqlContent.toLowerCase().indexOf(";")!=-1){
                    throw new BusinessException("执行sql中不允许含有 ; 关键字。");
                }
                checkSelect(sqlContent);
            }
            List<JSONObject> resultList =  commonReportService.queryReportList(sqlContent,reportParam.getDatasetType(),reportParam.getParams());
            MqMessage mqMessage = new MqMessage();
            mqMessage.setBody(JSONObject.toJSONString(resultList));
            // The queue name is passed as the routing key, so the message goes through the
            // template's default exchange.
            rabbitTemplate.convertAndSend(reportParam.getSendQueueName(),mqMessage);
        }
        // This same success text is returned when the MQ condition is not met and nothing is
        // queried or sent.
        return CommonResponse.success("数据抓取成功！");
    }

    /**
     * 只允许执行单条查询语句，其中的 #{...} 按参数占位解析
     */
    private static void checkSelect(String sqlContent) {
        try {
            // Placeholders like #{id} are replaced with ? first, so "select * from t where id =
            // #{id}" is parsed as "select * from t where id = ?", and only a statement the parser
            // returns as a Select passes.
            if (CCJSqlParserUtil.parse(sqlContent.replaceAll("#\\{[^}]*}", "?")) instanceof Select) {
                return;
            }
        } catch (JSQLParserException e) {
            // 无法解析的语句同样不执行
        }
        // Parse errors fall through to here, so SQL that cannot be parsed is rejected the same way
        // as statements that are not selects.
        throw new BusinessException("执行sql中只允许查询语句。");
    }

}
