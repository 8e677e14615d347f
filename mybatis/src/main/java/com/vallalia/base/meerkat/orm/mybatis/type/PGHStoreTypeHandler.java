/*
 * Converts Java maps to and from database column values for MyBatis. Outgoing maps are wrapped in
 * PGHStore, and column objects read from result sets or callable statements are cast back to
 * PGHStore.
 */
package com.vallalia.base.meerkat.orm.mybatis.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class PGHStoreTypeHandler extends BaseTypeHandler<Map<?, ?>> {

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Map<?, ?> parameter, JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler deals with null parameters itself, so the map reaching here is non-null
        // before it is wrapped.
        ps.setObject(i, new PGHStore(parameter));
    }
    @Override
    public Map<?, ?> getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // A SQL NULL comes back as null and passes the cast, while any other driver object type
        // throws ClassCastException.
        return  (PGHStore)rs.getObject(columnName);
    }
    @Override
    public Map<?, ?> getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return  (PGHStore)rs.getObject(columnIndex);
    }

    @Override
    public Map<?, ?> getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return (PGHStore)cs.getObject(columnIndex);
    }
}
