// Stand-in for the maker's i18n library, which no registry serves: makes a messages proxy whose methods
// return their @DefaultString text with {0}, {1}... filled by the arguments (java.text.MessageFormat).
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory
{
    private LocalizableFactory()
    {
    }

    public static <T> T create(Class<T> iface)
    {
        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
            {
                switch (method.getName())
                {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return iface.getName();
                }
            }
            DefaultString text = method.getAnnotation(DefaultString.class);
            String pattern = text == null ? method.getName() : text.value();
            return args == null ? pattern : MessageFormat.format(pattern, args);
        });
        return iface.cast(proxy);
    }
}
