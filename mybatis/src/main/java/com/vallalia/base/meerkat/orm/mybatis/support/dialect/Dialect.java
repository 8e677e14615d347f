package com.vallalia.base.meerkat.orm.mybatis.support.dialect;

/**
 * Implementations rewrite a query so it returns only one page of rows.
 */
public interface Dialect {
    /**
     * Returns the SQL with the LIMIT clause applied.
     *
     * @param sql   executable SQL
     * @param offset   offset
     * @param limit maximum number of rows
     * @return LIMIT string
     */
    String getLimitString(String sql, int offset, int limit);
}
