package com._1c.dmf.source;

/**
 * Набор строк данных, который перебирается методом {@link #next()}.
 */
public interface IRowSet extends AutoCloseable {

    /**
     * @return {@code true}, если набор перешел на следующую строку; {@code false}, если строк больше нет
     */
    boolean next();

    /**
     * @return текущая строка, действительная до следующего вызова {@link #next()}
     *
     * @throws SourceException если текущей строки нет
     */
    IRow getRow();

    /**
     * @return копия текущей строки, не зависящая от дальнейшего перебора
     *
     * @throws SourceException если текущей строки нет
     */
    IRow getDetachedRow();

    @Override
    void close();
}
