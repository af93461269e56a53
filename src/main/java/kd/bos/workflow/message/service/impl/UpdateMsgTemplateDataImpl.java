/*
 * Upgrade hook that rewrites stored workflow task email templates to drop a bolded
 * {model.assignee} salutation fragment. beforeExecuteSql reads every wf_task/email template from
 * t_msg_template on the workflow route and updates each one that contains one of the fragment
 * variants, then does the same for its localized rows in t_msg_template_l. Finally it removes the
 * matching distributed cache entries in one call. Failures are logged and the method returns null
 * either way; afterExecuteSql does nothing.
 */
package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;

/*
* 升级时去除任务邮件模版中多余的处理人称呼片段，并清除对应模版缓存
* */
public class UpdateMsgTemplateDataImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpdateMsgTemplateDataImpl.class);

    @Override
    public Map<String, Object> afterExecuteSql(String str, String str1, String str2, String str3) {

        return null;
    }

    @Override
    public Map<String, Object> beforeExecuteSql(String str, String str1, String str2, String str3) {

        // Any exception from here on is logged at info level and swallowed, so the upgrade itself
        // carries on.
        try {
            String sql = "select FID, FMSGSCENE, FMSGTEMPLATE from t_msg_template where fmsgentity = ? and fmsgchannel = ?";
            DynamicObjectCollection templateDatas = queryData(sql, new Object[]{"wf_task", "email"});
            // queryData returns null when the query fails, in which case nothing is updated or
            // evicted.
            if (templateDatas != null){
                List<String> cacheKeyList = new ArrayList<>(templateDatas.size());
                for (DynamicObject templateData : templateDatas){
                    String tpl = templateData.getString("FMSGTEMPLATE");
                    if (isNeedUpdate(tpl)){
                        Long tplId = templateData.getLong("FID");
                        updateData(tpl, "t_msg_template", tplId);
                        // Localized rows are checked only for templates whose main row needed
                        // updating; a match found only in a localized row is left as it is.
                        String sql_l = "select FID, FLOCALEID, FMSGTEMPLATE from t_msg_template_l where fid = ?";
                        DynamicObjectCollection templateDatas_l = queryData(sql_l, new Object[]{tplId});
                        if (templateDatas_l != null){
                            for (DynamicObject templateData_l : templateDatas_l){
                                String tpl_l = templateData_l.getString("FMSGTEMPLATE");
                                if (isNeedUpdate(tpl_l)){
                                    String localeId = templateData_l.getString("FLOCALEID");
                                    updateData(tpl_l, "t_msg_template_l", tplId, localeId);
                                }
                            }
                        }
                        // One key per updated main row, built from its scene, whether or not any
                        // localized row changed.
                        String cacheKey = getCacheKey("task", "email", templateData.getString("fmsgscene"), "wf_task");
                        cacheKeyList.add(cacheKey);
                    }
                }

                // A single batched remove covers all updated scenes and is skipped when nothing
                // changed.
                if (cacheKeyList.size() != 0){
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy());
                    cache.remove(cacheKeyList.toArray(new String[0]));
                }


                logger.info("update data from wfs over");
            }
        } catch (Exception e) {
            logger.info(String.format("update template is exception and error is %s", e.getMessage()));
        }

        return null;
    }

    private DynamicObjectCollection queryData(String sql, Object[] params){
        DynamicObjectCollection col = null;
        // The DataSet is copied into a plain collection before try-with-resources closes it.
        try (DataSet ds = DB.queryDataSet("MessageCenter.UpdateMsgTemplateDataImpl.queryData", DBRoute.workflow, sql, params)) {
            col = ORM.create().toPlainDynamicObjectCollection(ds);
        } catch (Exception e){
            logger.info(String.format("sql: %s query data from wfs is error and the description is %s", sql, e.getMessage()));
        }
        // Logged after both success and failure; a failure returns null.
        logger.info(String.format("sql: %s query data from wfs over", sql));
        return col;
    }

    private boolean isNeedUpdate(String tpl){
        boolean isNeedUpdate = false;
        // Blank templates never need updating; the four variants must match the ones in updateData
        // exactly, or a row is flagged and then written back unchanged.
        if (StringUtils.isNotBlank(tpl)){
            String element1 = "<span style=font-weight: bold;>{model.assignee}</span>，";
            String element2 = "<span style=font-weight: bold;>{model.assignee}</span>,";
            // 带空格的写法
            String element3 = "<span style = font-weight: bold;> {model.assignee} </ span> ";
            String element4 = "<span style=font-weight: bold;> {model.assignee} </span>,";
            if (tpl.contains(element1) || tpl.contains(element2) || tpl.contains(element3) || tpl.contains(element4)){
                isNeedUpdate = true;
            }
        }
        return isNeedUpdate;
    }

    private void updateData(String msgTpl, String tableName, Long tplId){
        updateData(msgTpl, tableName, tplId, null);
    }

    private void updateData(String msgTpl, String tableName, Long tplId, String localeId){
        if (StringUtils.isNotBlank(msgTpl)){
            String element1 = "<span style=font-weight: bold;>{model.assignee}</span>，";
            String element2 = "<span style=font-weight: bold;>{model.assignee}</span>,";
            // 带空格的写法
            String element3 = "<span style = font-weight: bold;> {model.assignee} </ span> ";
            String element4 = "<span style=font-weight: bold;> {model.assignee} </span>,";
            String tpl = "";
            // Only the first variant found, in this order, is removed (all its occurrences); e.g.
            // a template holding both the ， and , forms loses only the ， form.
            if (msgTpl.contains(element1)){
                tpl = msgTpl.replace(element1, "");
            } else if (msgTpl.contains(element2)){
                tpl = msgTpl.replace(element2, "");
            } else if (msgTpl.contains(element3)){
            	// The spaced variant is replaced by Hello unless the template already contains
            	// Hello, so the greeting is not doubled.
            	if(msgTpl.contains("Hello")) {
            		tpl = msgTpl.replace(element3, "");
            	} else {
            		tpl = msgTpl.replace(element3, "Hello");
            	}
            } else if (msgTpl.contains(element4)){
                tpl = msgTpl.replace(element4, "");
            } else {
                tpl = msgTpl;
            }
            String sql;
            Object[] params;
            // A localeId targets one localized row of the fid; a null localeId updates by fid
            // alone.
            if (localeId != null){
                sql = String.format("UPDATE %s SET FMSGTEMPLATE = ? WHERE fid = ? AND flocaleid = ?", tableName);
                params = new Object[]{tpl, tplId, localeId};
            } else {
                sql = String.format("UPDATE %s SET FMSGTEMPLATE = ? WHERE fid = ?", tableName);
                params = new Object[]{tpl, tplId};
            }

            // An update failure is logged and not rethrown, so the remaining templates and the
            // cache removal still run.
            try {
                DB.execute(DBRoute.workflow, sql, params);
                logger.info(String.format("update %s data from wfs over, tplId: %s", tableName, tplId));
            } catch (Exception e) {
                logger.info(String.format("update %s data from wfs is error, tplId: %s, description: %s", tableName, tplId, e.getMessage()));
            }

        }
    }

    private String getCacheKey(String... args) {
        StringBuilder sb = new StringBuilder();
        // The account id and each argument are joined by underscores, and the trailing underscore
        // is cut by substring; e.g. account A with (task, email, s1, wf_task) gives
        // A_task_email_s1_wf_task.
        sb.append(RequestContext.get().getAccountId()).append('_');
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]).append('_');
        }

        return sb.substring(0, sb.length() - 1);
    }
}
