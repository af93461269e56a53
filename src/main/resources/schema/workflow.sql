CREATE TABLE t_wf_message (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    ftype BIGINT,
    fsender BIGINT,
    fchannels VARCHAR(255),
    fconfig VARCHAR(1000000),
    fcontenturl VARCHAR(2000),
    fmobcontenturl VARCHAR(2000),
    fentitynumber VARCHAR(100),
    foperation VARCHAR(255),
    fbizdataid BIGINT,
    fsource VARCHAR(100),
    ftplscene VARCHAR(100),
    ftoall CHAR(1) DEFAULT '0',
    fcreatedate TIMESTAMP
);

CREATE TABLE t_wf_message_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    ftitle VARCHAR(4000),
    fcontent VARCHAR(1000000),
    fcontent_summary VARCHAR(4000),
    ftag VARCHAR(4000),
    fsendername VARCHAR(500)
);

CREATE TABLE t_wf_msgreceiver (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmessageid BIGINT NOT NULL,
    freceiverid BIGINT,
    freadstate VARCHAR(20),
    freadtime TIMESTAMP,
    fterminalway VARCHAR(50),
    ftoall CHAR(1) DEFAULT '0',
    fpopup CHAR(1) DEFAULT '0',
    ftype BIGINT,
    fsource VARCHAR(100),
    fconfig VARCHAR(1000000),
    ftitle VARCHAR(4000),
    fcreatedate TIMESTAMP
);

CREATE TABLE t_wf_msgreceiver_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    ftitle VARCHAR(4000),
    fcontent_summary VARCHAR(4000),
    ftag VARCHAR(4000),
    fsendername VARCHAR(500)
);

CREATE TABLE t_bos_user (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE t_bos_user_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255)
);

CREATE TABLE t_wf_himessage (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    ftype BIGINT
);

CREATE TABLE t_msg_type (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL,
    fcategory VARCHAR(50),
    fchannels VARCHAR(255)
);

CREATE TABLE t_msg_type_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255)
);

CREATE TABLE t_msg_channel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) NOT NULL,
    fenable CHAR(1) DEFAULT '0',
    fconfig VARCHAR(1000000),
    fmobileappconfig VARCHAR(1000000),
    fagentid VARCHAR(100),
    fclientid VARCHAR(255),
    fclientsecret VARCHAR(255)
);

CREATE TABLE t_msg_channel_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255)
);

CREATE TABLE t_msg_template (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmsgtype VARCHAR(100),
    fmsgchannel VARCHAR(100),
    fmsgscene VARCHAR(100),
    fmsgentity VARCHAR(100),
    fcommonlang VARCHAR(1000000),
    fmsgtemplate VARCHAR(1000000)
);

CREATE TABLE t_msg_template_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fmsgtemplate VARCHAR(1000000)
);

CREATE TABLE t_msg_quantitysum (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuserid BIGINT NOT NULL,
    fdatatype VARCHAR(50),
    fbilltype VARCHAR(100),
    fquantitysum INT DEFAULT 0
);

CREATE TABLE t_msg_duplicatelog (
    fid BIGINT NOT NULL PRIMARY KEY,
    freceiver VARCHAR(1000000),
    fsender VARCHAR(100),
    fduplicateid VARCHAR(100),
    fduplicatedate TIMESTAMP
);

CREATE TABLE t_msg_duplicatelog_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    ftitle VARCHAR(400),
    fcontent VARCHAR(500),
    ftag VARCHAR(4000)
);

CREATE TABLE t_wf_msg_failmessage (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstate VARCHAR(20),
    fretry INT DEFAULT 0,
    fnotifytype VARCHAR(100),
    fmessageinfo VARCHAR(1000000),
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP
);

CREATE TABLE t_wf_smsinfo (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsmsid BIGINT,
    fstate INT DEFAULT 0,
    fretrynumber INT DEFAULT 0,
    fcreatedate TIMESTAMP,
    fmodifydate TIMESTAMP
);

CREATE TABLE t_wf_smsusingquantity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsmsnumber VARCHAR(255),
    fpermitenddate TIMESTAMP
);

CREATE TABLE t_wf_concurrentdata (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftype VARCHAR(100),
    fstate VARCHAR(20),
    fdata VARCHAR(1000000)
);

CREATE TABLE t_wf_deadletterjob (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE t_wf_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbilltype VARCHAR(100),
    fentityname VARCHAR(255),
    fname VARCHAR(255),
    fsubject VARCHAR(1000),
    fcategory VARCHAR(100),
    fstarterid BIGINT,
    fbusinesskey VARCHAR(100),
    fbillno VARCHAR(100),
    fcreatedate TIMESTAMP
);

CREATE TABLE t_wf_task_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fentityname VARCHAR(255)
);

CREATE TABLE t_wf_hitaskinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbilltype VARCHAR(100),
    fentityname VARCHAR(255),
    fname VARCHAR(255),
    fsubject VARCHAR(1000),
    fcategory VARCHAR(100),
    fstarterid BIGINT,
    fbusinesskey VARCHAR(100),
    fbillno VARCHAR(100),
    fcreatedate TIMESTAMP,
    fassigneeid BIGINT,
    fendtime TIMESTAMP
);

CREATE TABLE t_wf_hitaskinst_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fentityname VARCHAR(255)
);

CREATE TABLE t_wf_participant (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskid BIGINT,
    fuserid BIGINT,
    fentitynumber VARCHAR(100),
    fbilltype VARCHAR(100),
    fentityname VARCHAR(255)
);

CREATE TABLE t_wf_participant_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fentityname VARCHAR(255)
);

CREATE TABLE t_wf_execution (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbilltype VARCHAR(100),
    fentrabillname VARCHAR(255)
);

CREATE TABLE t_wf_execution_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fentrabillname VARCHAR(255)
);

CREATE TABLE t_wf_hiprocinst (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbilltype VARCHAR(100),
    fentrabillname VARCHAR(255)
);

CREATE TABLE t_wf_hiprocinst_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fentrabillname VARCHAR(255)
);

CREATE TABLE t_wf_hicomment (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fbilltype VARCHAR(100),
    fentityname VARCHAR(255),
    ftype VARCHAR(50),
    fexecutiontype VARCHAR(50),
    fisdisplay CHAR(1) DEFAULT '0',
    fendtype VARCHAR(50)
);

INSERT INTO t_msg_type (fid, fnumber, fcategory) VALUES (1, 'message', 'message');
INSERT INTO t_msg_type (fid, fnumber, fcategory) VALUES (2, 'alarm', 'message');
INSERT INTO t_msg_type (fid, fnumber, fcategory) VALUES (3, 'warning', 'message');
INSERT INTO t_msg_type (fid, fnumber, fcategory) VALUES (4, 'task', 'task');
INSERT INTO t_msg_type (fid, fnumber, fcategory) VALUES (1005601617044585472, 'notice', 'message');
INSERT INTO t_msg_type (fid, fnumber, fcategory) VALUES (1223746113903789056, 'activity', 'message');

INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1_zh_CN', 1, 'zh_CN', U&'\901a\77e5');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1_zh_TW', 1, 'zh_TW', U&'\901a\77e5');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1_en_US', 1, 'en_US', 'Notification');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('2_zh_CN', 2, 'zh_CN', U&'\62a5\8b66');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('2_zh_TW', 2, 'zh_TW', U&'\5831\8b66');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('2_en_US', 2, 'en_US', 'Alarm');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('3_zh_CN', 3, 'zh_CN', U&'\9884\8b66');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('3_zh_TW', 3, 'zh_TW', U&'\9810\8b66');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('3_en_US', 3, 'en_US', 'Warning');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('4_zh_CN', 4, 'zh_CN', U&'\4efb\52a1');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('4_zh_TW', 4, 'zh_TW', U&'\4efb\52d9');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('4_en_US', 4, 'en_US', 'Task');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1005601617044585472_zh_CN', 1005601617044585472, 'zh_CN', U&'\516c\544a');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1005601617044585472_zh_TW', 1005601617044585472, 'zh_TW', U&'\516c\544a');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1005601617044585472_en_US', 1005601617044585472, 'en_US', 'Notice');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1223746113903789056_zh_CN', 1223746113903789056, 'zh_CN', U&'\6d3b\52a8\6d88\606f');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1223746113903789056_zh_TW', 1223746113903789056, 'zh_TW', U&'\6d3b\52d5\6d88\606f');
INSERT INTO t_msg_type_l (fpkid, fid, flocaleid, fname) VALUES ('1223746113903789056_en_US', 1223746113903789056, 'en_US', 'Activity');
