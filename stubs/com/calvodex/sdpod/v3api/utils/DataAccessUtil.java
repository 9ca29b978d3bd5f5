// Stand-in for the help-desk server's persistence layer, on H2 through JDBC. The JDBC URL is the system
// property db.url (by default an in-memory H2 database); the module's schema is created where it is missing.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();
    private Connection connection;

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    /** Inserts every row and fills in each row's generated key. */
    public synchronized void add(DataObject dataObject) throws DataAccessException {
        for (Row row : dataObject.getRows()) {
            List<Object> params = new ArrayList<>(row.getValues().values());
            String sql = "INSERT INTO " + Table.quote(row.getTableName()) + " ("
                    + row.getValues().keySet().stream().map(Table::quote).collect(Collectors.joining(", "))
                    + ") VALUES (" + String.join(", ", Collections.nCopies(params.size(), "?")) + ")";
            try (PreparedStatement ps = prepare(sql, params, Statement.RETURN_GENERATED_KEYS)) {
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        copyColumns(keys, row);
                    }
                }
            } catch (SQLException e) {
                throw new DataAccessException(e);
            } finally {
                CacheUtil.tableWritten(row.getTableName());
            }
        }
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        return write(query.getTableName(), sql, params);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + Table.quote(criteria.getTableName()) + " WHERE " + criteria.toSql(params);
        return write(criteria.getTableName(), sql, params);
    }

    /** The query's columns, one row each under the query's table. */
    public synchronized DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        DataObject result = new DataObject();
        try (PreparedStatement ps = prepare(sql, params, Statement.NO_GENERATED_KEYS); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Row row = new Row(query.getTableName());
                copyColumns(rs, row);
                result.addRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
        return result;
    }

    /** Whole rows of the table that match the criteria (all rows when it is null). */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    private synchronized int write(String tableName, String sql, List<Object> params) throws DataAccessException {
        try (PreparedStatement ps = prepare(sql, params, Statement.NO_GENERATED_KEYS)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e);
        } finally {
            CacheUtil.tableWritten(tableName);
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params, int generatedKeys) throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:au;DB_CLOSE_DELAY=-1"));
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/au-schema.sql'");
            }
        }
        PreparedStatement ps = connection.prepareStatement(sql, generatedKeys);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static void copyColumns(ResultSet rs, Row row) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            row.set(meta.getColumnLabel(i), rs.getObject(i));
        }
    }
}
