/*
 * Each call to create builds a new SourceProcessor over the given SQL connection; the factory
 * holds no state, so one instance serves any number of connections.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlConnection;

/**
 * Фабрика создания обработчиков источников
 *
 */
public class SourceProcessorFactory implements ISourceProcessorFactory {

    @Override
    public ISourceProcessor create(ISqlConnection sqlConnection) {
        return new SourceProcessor(sqlConnection);
    }

}
