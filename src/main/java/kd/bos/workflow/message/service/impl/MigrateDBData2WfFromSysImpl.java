/*
 * Runs as an upgrade step. For each table in MIGRATETABLES it reads the workflow database's column
 * list and loads the keys already present there. It then reads the same columns from the sys
 * database and inserts, in batches, only the rows whose key is new. beforeExecuteSql drives the
 * loop and reports the tables that finished; a failure in one table is logged and the next table
 * still runs. Nothing is updated or deleted, so a second run inserts only rows that are still
 * missing.
 */
package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;

/*
 * Copies the rows of the message tables that the workflow database lacks from the system
 * database, where the message centre kept them before. Rows are matched by their key (fid and
 * flocaleid for the multi-language tables, fid for the others); rows already in the workflow
 * database are left as they are. The tools form runs it by hand as well.
 */
public class MigrateDBData2WfFromSysImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(MigrateDBData2WfFromSysImpl.class);

    /**
     * Route of the source database; the target is always DBRoute.workflow.
     */
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * Tables are migrated in this order, each one independently.
     */
    private static final String[] MIGRATETABLES = {"t_msg_channel", "t_msg_channel_l", "t_msg_type", "t_msg_type_l",
            "t_msg_template", "t_msg_template_l"};
    private static final String TABLENAME = "tableName";
    /**
     * The maximum number of rows in one executeBatch call.
     */
    private static final int BATCHSIZE = 1000;

    /**
     * Does nothing after the upgrade SQL and returns null.
     */
    @Override
    public Map<String, Object> afterExecuteSql(String str, String str1, String str2, String str3) {

        return null;
    }

    /**
     * Answers "tableName": the comma-separated tables migrated without error, whether or not they
     * had new rows. A table that fails is logged and skipped.
     */
    @Override
    public Map<String, Object> beforeExecuteSql(String str, String str1, String str2, String str3) {
        List<String> copiedTables = new ArrayList<>(MIGRATETABLES.length);
        for (String tableName : MIGRATETABLES) {
            try {
                // A table is listed once migrateTable returns, including when it had no new rows
                // or is absent from the workflow database.
                int size = migrateTable(tableName);
                copiedTables.add(tableName);
                logger.info(String.format("migrate %s from sys to wfs over, rows: %s", tableName, size));
            } catch (Exception e) {
                logger.info(String.format("migrate %s from sys to wfs is error and the description is %s", tableName,
                        e.getMessage()));
            }
        }
        Map<String, Object> result = new HashMap<>(1);
        // Table names are joined with commas, in MIGRATETABLES order.
        result.put(TABLENAME, String.join(",", copiedTables));
        return result;
    }

    private int migrateTable(String tableName) {
        List<String> columns = getColumns(tableName);
        // A table the workflow database lacks has no columns; it reports 0 rows and still counts
        // as migrated.
        if (columns.isEmpty()) {
            logger.info(String.format("migrate %s: the table is not in wfs", tableName));
            return 0;
        }
        // The presence of a flocaleid column decides the key: fid plus flocaleid for such tables,
        // fid alone for the others.
        String[] keyColumns = columns.contains("flocaleid") ? new String[]{"fid", "flocaleid"} : new String[]{"fid"};
        Set<String> existKeys = new HashSet<>();
        String keySql = String.format("select %s from %s", String.join(", ", keyColumns), tableName);
        try (DataSet ds = DB.queryDataSet("MessageCenter.MigrateDBData2WfFromSysImpl.queryKeys", DBRoute.workflow,
                keySql)) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                // All existing keys are held in memory before any sys row is read.
                existKeys.add(getKey(rows.next(), keyColumns));
            }
        }

        String columnList = String.join(", ", columns);
        List<Object[]> newRows = new ArrayList<>();
        String selectSql = String.format("select %s from %s", columnList, tableName);
        // The sys table is read with the workflow table's columns; if sys lacks one of them, the
        // query throws and the caller's catch skips the table.
        try (DataSet ds = DB.queryDataSet("MessageCenter.MigrateDBData2WfFromSysImpl.querySysData", SYS, selectSql)) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                // The set also keeps a key repeated in sys from being inserted twice.
                if (!existKeys.add(getKey(row, keyColumns))) {
                    continue;
                }
                // Values are copied in the same column order the insert statement lists.
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(columns.get(i));
                }
                newRows.add(values);
            }
        }

        if (!newRows.isEmpty()) {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                // One placeholder per column, so three columns give "?, ?, ?".
                marks.append(i == 0 ? "?" : ", ?");
            }
            String insertSql = String.format("insert into %s (%s) values (%s)", tableName, columnList, marks);
            // 2500 new rows go in three batches: 0 to 999, 1000 to 1999 and 2000 to 2499.
            for (int from = 0; from < newRows.size(); from += BATCHSIZE) {
                DB.executeBatch(DBRoute.workflow, insertSql,
                        newRows.subList(from, Math.min(from + BATCHSIZE, newRows.size())));
            }
        }
        // The number returned is the rows inserted, not the rows read from sys.
        return newRows.size();
    }

    private String getKey(Row row, String[] keyColumns) {
        StringBuilder key = new StringBuilder();
        for (String keyColumn : keyColumns) {
            // Each value is followed by '|', so fid 5 with flocaleid en_US gives "5|en_US|"; a
            // null value is appended as the text "null".
            key.append(row.get(keyColumn)).append('|');
        }
        return key.toString();
    }

    /**
     * The columns of the workflow database's table, in their order; the sys table has the same.
     */
    private List<String> getColumns(String tableName) {
        List<String> columns = new ArrayList<>();
        // Table names are compared in upper case, and columns come back in their ordinal order.
        String sql = "select column_name from information_schema.columns where upper(table_name) = ? "
                + "order by ordinal_position";
        try (DataSet ds = DB.queryDataSet("MessageCenter.MigrateDBData2WfFromSysImpl.queryColumns", DBRoute.workflow,
                sql, new Object[]{tableName.toUpperCase()})) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                // Lowercased so the check for flocaleid and the lookups by column name do not
                // depend on the case the database reports.
                columns.add(rows.next().getString("column_name").toLowerCase());
            }
        }
        return columns;
    }
}
