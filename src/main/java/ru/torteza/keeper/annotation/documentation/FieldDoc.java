/*
 * Runtime-retained annotation that puts a documentation text on a model field, readable by
 * reflection.
 */
package ru.torteza.keeper.annotation.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Описание поля модели для документации сценариев.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldDoc {

    /**
     * The description text; it has no default, so every use must give one.
     */
    String value();
}
