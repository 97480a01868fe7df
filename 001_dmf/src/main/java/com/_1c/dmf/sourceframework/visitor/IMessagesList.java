package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.Source;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * Набор сообщений для ошибок в работе с {@link Source источниками данных}.
 *
 */
@Localizable
interface IMessagesList {

    /**
     * Сообщения об ошибках с {@code Source}.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * {0} is the visitor class and {1} is the source class, as passed from
     * AbstractSourceVisitor.visit.
     */
    @DefaultString("Visitor {0} is not supported {1}")
    String unsupported_source(Class<?> simpleName, Class<? extends Source> simpleName1);
}
