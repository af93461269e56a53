/*
 * Runs a scheduled compensation job made of two independent steps: resending failed workflow
 * messages and counting delivered SMS against the license period. handleFailMessages calls
 * batchSendFailMessage first. That method hands up to 200 recent failed records to FailMessageUtil
 * and wakes the email overflow consumer when waitsend records exist. Then saveSmsUsingQuantities
 * polls the delivery result of pending SMS records over HTTP (querySmsInfo, smsPullResult) and
 * adds the successes to the encrypted counter of the newest usage row (querySmsUsingQuantity,
 * getPermitEndDate). It saves the counter and the SMS records together in a new transaction.
 */
package kd.bos.workflow.message.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageCommonService;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageConfigurationUtil;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.msg.handler.EmailServiceHandler;

public class MessageCommonServiceImpl implements MessageCommonService {

    private static Log logger = LogFactory.getLog(MessageCommonServiceImpl.class);
    /**
     * Cap on failed-message rows fetched per run; rows beyond it are picked up by later runs,
     * since each run queries afresh.
     */
    private static final int ONETIMESIZE=200;

    //失败消息最大自动重发次数
    private static final int MSGRESTIRES = 3;
    private static final String CREATEDATE = "createdate";
    private static final String SMSIDRECORD = "wf_smsinfo";
    private static final String SMSUSINGQUANTITY = "wf_smsusingquantity";
    private static final String SMSID = "smsid";
    private static final String MODIFYDATE = "modifydate";
    private static final String SMSNUMBER = "smsNumber";
    private static final String RETRYNUMBER = "retryNumber";
    private static final String STATE = "state";
    private static final String PERMITENDDATE = "permitEndDate";
    /**
     * Stored counters starting with this marker are decrypted before parsing; every counter
     * written by this class goes through Encrypters.encode.
     */
    private static final String PREFIX = "d@f*g:";
    private static final Long GROUPID = 16L;

    @Override
    public void handleFailMessages() {
        // Each step has its own try, so a failure in resending does not stop the SMS tally and
        // vice versa; errors are only logged.
        try {
            // 定时器补偿发送异常消息
            batchSendFailMessage();
        } catch (Exception e) {
            logger.error("batchSendFailMessage-error:" + MessageUtils.getExceptionStacktrace(e));
        }

        try {
            //定时保存短信额度信息
            saveSmsUsingQuantities();
        } catch (Exception e) {
            logger.error("saveSmsUsingQuantities-error:" + MessageUtils.getExceptionStacktrace(e));
        }
    }

    private void batchSendFailMessage() {
        int resendRange = MessageSystemParamterUtils.getFailMsgResendRange();

        // resendRange is in days, e.g. 3 days gives 3*24*3600*1000 = 259,200,000 ms back from now;
        // the 3600L literal makes the multiplication long from that point on.
        long limitTime = System.currentTimeMillis() - resendRange * 24 * 3600L * 1000L;
        Date limitDate = new Date(limitTime);
        QFilter f3 = new QFilter("createdate", ">=", limitDate);
        QFilter f1 = new QFilter("state", "in", new String[]{"fail", "dealfail"});
        QFilter f2 = new QFilter("retry", "<", MSGRESTIRES);
        QFilter[] filters = {f3, f1, f2};
        List<Long> failMsgIdList = new ArrayList<>();
        try {
            //每次执行都重新查询、发送，所以topN来减少压力
            DynamicObjectCollection failMsgDo = QueryServiceHelper.query("wf_msg_failmessage", "id", filters, MODIFYDATE, ONETIMESIZE);
            if (failMsgDo != null && failMsgDo.size() > 0) {
                for (DynamicObject dynamicObject : failMsgDo) {
                    failMsgIdList.add(dynamicObject.getLong("id"));
                }
                FailMessageUtil.batchResendFailMessage(failMsgIdList, null);

            }
        } catch (Exception e) {
            logger.warn("batchSendFailMessage-find exception:" + e.getMessage());
        }
        // Runs even if the resend step failed, because that step's exception is caught separately
        // above.
        try {
            //如果存在状态为待重发的邮件，则拉起一下消息缓冲队列溢出消息的处理线程（适用于邮件时）
            QFilter waitsendFilter = new QFilter("state", "=", "waitsend");
            boolean exist = QueryServiceHelper.exists("wf_msg_failmessage", new QFilter[]{waitsendFilter});
            if (exist) {
                logger.info("batchSendFailMessage: found waitsend emails, tryStartOverflowConsumer");
                new EmailServiceHandler().tryStartOverflowConsumer();
            }
        } catch (Exception e) {
            logger.warn("batchSendFailMessage-waitsend recover exception: " + e.getMessage());
        }
    }

    //统计更新短信使用数量
    private void saveSmsUsingQuantities(){
        // requiresNew gives the SMS tally its own transaction, so markRollback in the inner catch
        // undoes the counter and SMS record saves together.
        try (TXHandle tx = TX.requiresNew("saveSmsUsingQuantities")) {
            Map<String, Object> queryResult = querySmsInfo();
            long smsSuccessDiffCount=(Long)queryResult.get("smsSuccessDiffCount");
            List<DynamicObject> smsInfos = (List<DynamicObject>)queryResult.get("smsInfos");
            // With no new successes, only the updated SMS records (state, retry count, modify
            // date) are saved and the usage counter is left untouched.
            if(smsSuccessDiffCount==0){
                if(!smsInfos.isEmpty()){
                    SaveServiceHelper.save(smsInfos.toArray(new DynamicObject[0]));
                }
                return;
            }
            Map<String,Object> map =querySmsUsingQuantity(smsSuccessDiffCount);
            try{
                if(map.isEmpty())return;
                Object smsObj=map.get("smsObj");
                Object smsAddObj=map.get("smsAddObj");
                List<DynamicObject> objList=new ArrayList<>(2);
                if(smsObj!=null){
                    objList.add((DynamicObject) smsObj);
                }
                if(smsAddObj!=null){
                    objList.add((DynamicObject) smsAddObj);
                }
                // SMS records are saved only when a counter row is saved too; otherwise their
                // states stay unchanged and the next run polls them again.
                if(!objList.isEmpty()){
                    SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
                    if(!smsInfos.isEmpty()){
                        SaveServiceHelper.save(smsInfos.toArray(new DynamicObject[0]));
                    }
                }
            }catch(Exception e1){
                tx.markRollback();
                logger.error("saveSmsUsingQuantities is error, errorinfo is :"+MessageUtils.getExceptionStacktrace(e1));
            }
        }
    }

    //查询短信发送结果，统计短信发送成功数量
    private Map<String, Object> querySmsInfo(){
        // Returns smsSuccessDiffCount as a Long and smsInfos as a List, and the caller casts both,
        // so keys and types must stay; with no sms channel configured it reports 0 and an empty
        // list.
        Map<String, Object> result=new HashMap<>();
        MsgChannelInfo msgChannelInfo =MsgServiceCache.getMsgChannel("sms");
        long smsSuccessDiffCount = 0;
        if(msgChannelInfo==null){
            result.put("smsSuccessDiffCount", smsSuccessDiffCount);
            result.put("smsInfos", Collections.emptyList());
            return result;
        }
        List<DynamicObject> smsInfos=new ArrayList<>(100);
        String clientId = msgChannelInfo.getClientid();
        String clientSecret = msgChannelInfo.getClientsecret();

        //从配置的天数前开始拉取短信结果
        int days = MessageConfigurationUtil.getQuerySmsInfoDays();
        logger.debug("saveSmsUsingQuantities-queryDays:"+days);
        Date currentDate =new Date();
        Calendar ca =Calendar.getInstance();
        ca.setTime(new Date());
        // The window is (now - days, now), exclusive at both ends; e.g. days 3 covers the last 72
        // hours.
        ca.add(Calendar.DATE, -days);

        QFilter q1=new QFilter(CREATEDATE,">",ca.getTime());
        QFilter q2=new QFilter(CREATEDATE,"<",currentDate);
        QFilter q3=new QFilter(RETRYNUMBER,"<",MSGRESTIRES);
        // 结果为失败，smsid失败，将在下个流程中进行重试
        List<Integer> statelist=Arrays.asList(0,2);
        QFilter q4=new QFilter(STATE,"in",statelist);
        String selectedFields="smsid, retryNumber, modifydate, state";
        // Loads at most 100 records per run, oldest createdate first, limited to rows in state 0
        // or 2 whose retry count is below MSGRESTIRES.
        DynamicObject[] objs= BusinessDataServiceHelper.load(SMSIDRECORD,selectedFields,new QFilter[]{q1,q2,q3,q4}, CREATEDATE,100);

        for(DynamicObject dynamicObject:objs){
            long smsid=(long)dynamicObject.get(SMSID);
            logger.debug("saveSmsUsingQuantities-smsid:"+smsid);
            // This loop catches nothing, so an exception from the pull ends the run before any
            // record or counter is saved.
            boolean smsPullResult = smsPullResult(smsid, clientId, clientSecret);
            if(smsPullResult){
                dynamicObject.set(STATE,1);
                smsSuccessDiffCount++;
            }else{
                // A failed pull sets state 2 and counts a retry; once retryNumber reaches
                // MSGRESTIRES the record drops out of the query.
                dynamicObject.set(STATE,2);
                int retryNumber = dynamicObject.getInt(RETRYNUMBER);
                dynamicObject.set(RETRYNUMBER,retryNumber+1);
            }
            dynamicObject.set(MODIFYDATE,TimeServiceHelper.now());
            smsInfos.add(dynamicObject);
        }
        result.put("smsSuccessDiffCount", smsSuccessDiffCount);
        result.put("smsInfos", smsInfos);
        return result;
    }

    // smsSuccessDiffCount  发送成功短信的数量
    private Map<String,Object> querySmsUsingQuantity(long smsSuccessDiffCount){
        Map<String, Object> resMap= new HashMap<>();
        DynamicObject smsObj=null;
        DynamicObject smsAddObj = null;
        try{
	        // Only the row with the latest permitEndDate is read; its counter is the one
	        // increased.
	        DynamicObject[] smsObjs=BusinessDataServiceHelper.load(SMSUSINGQUANTITY,"id, smsNumber, permitEndDate",null, PERMITENDDATE+" desc",1);
            if(smsObjs!=null && smsObjs.length>0 ){
                long smsCount = 0L;
                smsObj = smsObjs[0];
                Date permitEndDate = smsObj.getDate(PERMITENDDATE);
                String smsNumber =smsObj.getString(SMSNUMBER);
                // E.g. a stored count of 120 plus 5 new successes gives 125, which is re-encrypted
                // below; an unreadable value leaves smsCount at 0, so the stored value is not
                // overwritten.
                try {
                    smsNumber = smsNumber.startsWith(PREFIX)?Encrypters.decode(smsNumber):smsNumber;
                    smsCount =smsSuccessDiffCount+(MessageUtils.isNotEmpty(smsNumber)?Long.parseLong(smsNumber):0);
                    logger.debug("querySmsUsingQuantity-usedNum:"+smsCount);
                }catch (Exception e){
                    logger.error("querySmsUsingQuantity is error, errorinfo is : smsUsedNumber is Destroyed");
                }
                if(smsCount !=0){
                    smsObj.set(SMSNUMBER, Encrypters.encode(String.valueOf(smsCount)));
                }
                long currentTime = System.currentTimeMillis();
                // For an expired or undated period the license date is fetched again; if a later
                // date exists, a new row with count 0 is added for it, while smsObj keeps the
                // count that includes this run's successes.
                if(permitEndDate == null || permitEndDate.getTime() <= currentTime) {
                    // 重新获取一次许可到期日期
                    permitEndDate = getPermitEndDate();
                    logger.debug("saveSmsUsingQuantities-getPermitEndDate:"+permitEndDate);
                    if(permitEndDate == null || permitEndDate.getTime() <= currentTime) {
                        // Still expired: returns with smsAddObj null, but the finally block still
                        // puts smsObj into the map.
                        return resMap;
                    }
                    //为新有效期，新加一行数据在后面
                    smsCount = 0;
                    smsAddObj = BusinessDataServiceHelper.newDynamicObject(SMSUSINGQUANTITY);
                    smsAddObj.set(PERMITENDDATE, permitEndDate);
                    smsAddObj.set(SMSNUMBER,Encrypters.encode(String.valueOf(smsCount)));
                    logger.debug("saveSmsUsingQuantities-reload, isExpired : true");
                }
            }else{
                // No usage row yet: a first row holding this run's successes is created if the
                // license group has an end date; otherwise both entries stay null and nothing is
                // saved.
                Date permitEndDate = getPermitEndDate();
                logger.debug("saveSmsUsingQuantities-getPermitEndDate:"+permitEndDate);
                if(permitEndDate !=null) {
                    smsObj = BusinessDataServiceHelper.newDynamicObject(SMSUSINGQUANTITY);
                    smsObj.set(PERMITENDDATE, permitEndDate);
                    smsObj.set(SMSNUMBER, Encrypters.encode(String.valueOf(smsSuccessDiffCount)));
                }
            }
        }catch (Exception e){
            logger.warn("saveSmsUsingQuantities-loadsmsusingquantity is error:"+MessageUtils.getExceptionStacktrace(e));
        }finally {
            // Runs on every exit, including the early return and a caught load error, so the map
            // always holds both keys, possibly with null values.
            resMap.put("smsObj",smsObj);
            resMap.put("smsAddObj",smsAddObj);
        }
        return resMap;
    }

    private static boolean smsPullResult(long smsId,String clientId,String clientSecret ){
        // True only when the pull endpoint returns a non-empty body whose errcode is 0; the
        // channel's client id and secret go in the headers and the smsid goes in as a parameter.
        boolean result = false;
        // 请求头
        Map<String,String> header=new HashMap<>(2);
        header.put("X-Api-ClientID", clientId);
        header.put("X-Api-ClientSecret", clientSecret);
        //请求参数
        Map<String,Object> pullParams= new HashMap<>();
        pullParams.put(SMSID,smsId);

        String response = HttpClientUtils.get(MessageConfigurationUtil.getPullSmsUrl(),header, pullParams);
        if (MessageUtils.isNotEmpty(response)) {
            JSONObject pushSmsResult= JSONObject.parseObject(response);
            if (0 == pushSmsResult.getInteger("errcode")) {
                result = true;
            }
        }
        return result;
    }

    private static Date getPermitEndDate(){
        // A null date is treated by querySmsUsingQuantity as having no valid period, so no row is
        // created or added.
        Date permitEndDate=LicenseServiceHelper.getExpireDateByGroup(GROUPID);//按许可分组获取到期日期
        logger.debug("LicenseServiceHelper.getExpireDateByGroup-permitEndDate:"+permitEndDate);
        return permitEndDate;
    }
}
