package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.columns.SqlColumn;
import com._1c.dmf.sql.IDetachedSqlRow;
import com._1c.dmf.sql.ISqlRow;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Набор строк данных, получаемый в результате выполнения sql запроса.
 *
 */
public class SqlRowSet implements IRowSet {

    private final ISqlRowSet sqlRowSet;
    /**
     * Null before the first next() and after next() returns false; getRow and getDetachedRow
     * reject that state.
     */
    private SqlRow currentRow;

    /**
     * Создает набор строк данных, получаемый в результате выполнения sql запроса.
     *
     * @param sqlRowSet набор строк sql, не {@code null}
     */
    SqlRowSet(final ISqlRowSet sqlRowSet) {
        Preconditions.checkNotNull(sqlRowSet, "sqlRowSet must not be null");
        this.sqlRowSet = sqlRowSet;
    }

    /**
     * Продвигает курсор к следующей строке и делает ее {@link #getRow() текущей}.
     *
     * @return {@code true}, если новая текущая строка доступна, другими словами, если курсор успешно продвинулся и
     * позиционируется на одной из строк набора данных; {@code false}, если больше строк нет
     */
    @Override
    public boolean next() {
        boolean next = sqlRowSet.next();
        // A new SqlRow on every step gives each position its own identity, so rows handed out
        // earlier fail the check in getObject.
        currentRow = next ? new SqlRow() : null;
        return next;
    }

    /**
     * Возвращает текущую строку данных.
     * <p>
     * Результирующая {@link IRow} становится недоступной при следующих вызовах методов {@link #next()} или {@link
     * #close()}.
     *
     * @return текущая строка данных
     *
     * @throws SourceException если курсор не позиционирован на какой-либо
     *                         {@link #next() строке}, то есть в случае если строки
     *                         отсутствуют или не была выполнена итерация по курсору
     */
    @Override
    public IRow getRow() {
        SourceFrameworkPreconditions.checkCurrentRow(currentRow);
        return currentRow;
    }

    /**
     * Создает отдельную копию текущей строки, которая остается валидной при дальнейшем продвижении курсора.
     *
     * @return отдельная копия текущей строки
     *
     * @throws SourceException если курсор не позиционирован на какой-либо
     *                         {@link #next() строке}, то есть в случае если строки
     *                         отсутствуют или не была выполнена итерация по курсору
     */
    @Override
    public IRow getDetachedRow() {
        SourceFrameworkPreconditions.checkCurrentRow(currentRow);
        // detachRow copies from the cursor's current position, which the check above guarantees
        // exists.
        return new DetachedSqlRow(sqlRowSet.detachRow());
    }

    /**
     * Закрывает набор строк данных и освобождает все БД ресурсы.
     */
    @Override
    public void close() {
        sqlRowSet.close();
    }

    /**
     * Shared by live and detached rows. Matching uses exact class equality, so subclasses and
     * primitive classes such as int.class are not matched and end in the exception.
     */
    private static Object getObjectFromRow(final ISqlRow sqlRow, final Object column) {
        Preconditions.checkNotNull(sqlRow, "sqlRow must not be null");
        Preconditions.checkNotNull(column, "column must not be null");
        SourceFrameworkPreconditions.checkColumnType(column, SqlColumn.class);
        Class<?> valueClass = ((SqlColumn) column).getValueClass();
        SqlIdentifier columnName = ((SqlColumn) column).getSqlColumnName();
        if (valueClass.equals(Boolean.class)) {
            return sqlRow.getBoolean(columnName);
        } else if (valueClass.equals(BigDecimal.class)) {
            return sqlRow.getBigDecimal(columnName);
        } else if (valueClass.equals(byte[].class)) {
            return sqlRow.getBytes(columnName);
        } else if (valueClass.equals(LocalDateTime.class)) {
            return sqlRow.getDate(columnName);
        } else if (valueClass.equals(Integer.class)) {
            return sqlRow.getInteger(columnName);
        } else if (valueClass.equals(String.class)) {
            return sqlRow.getString(columnName);
        }
        throw new SourceException(IMessagesList.Messages.value_class_is_not_supported(valueClass, columnName));
    }

    private class SqlRow implements IRow {
        /**
         * Возвращает значение, указанной в запросе колонки {@code SqlColumn}.
         *
         * @param column колонка
         *
         * @return значение колонки
         *
         * @throws SourceException если курсор набора строк данных (т.е. {@link #getRow()}) не
         *                         позиционирован на той строке, для которой вызывается данный метод
         */
        @Override
        public Object getObject(final Object column) {
            // This is an identity test, not an equality test: a row obtained before a later next()
            // is stale and throws here.
            if (this != currentRow) {
                throw new SourceException(IMessagesList.Messages.sql_row_set_is_not_positioned_on_this_row());
            }
            // The value is read straight from the shared cursor, which the check above ties to
            // this row's position.
            return getObjectFromRow(sqlRowSet, column);
        }
    }

    /**
     * Holds its own detached copy, so it has no position check and stays readable after the cursor
     * moves.
     */
    private static class DetachedSqlRow implements IRow {
        private final IDetachedSqlRow detachedSqlRow;

        private DetachedSqlRow(final IDetachedSqlRow detachedSqlRow) {
            Preconditions.checkNotNull(detachedSqlRow, "detachedSqlRow must not be null");
            this.detachedSqlRow = detachedSqlRow;
        }

        @Override
        public Object getObject(final Object column) {
            return getObjectFromRow(detachedSqlRow, column);
        }
    }
}
