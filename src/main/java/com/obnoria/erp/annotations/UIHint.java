package com.obnoria.erp.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at run time so field hints can be read by reflection; hintId has no default and must always
 * be given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIHint {
    /**
     * Айди хинта.
     */
    int hintId();

    /**
     * Fields are shown unless this is set to false.
     */
    public boolean visible() default true;

    /**
     * Defaults to plain text entry.
     */
    public boolean isPassword() default false;

    /**
     * Имя виджета для отображения.
     */
    public String hintView() default "";

    /**
     * Если поле - переменная, то оно отображается через специальный LiteErpDateVariable виджет.
     */
    public boolean isDataView() default true;

    /**
     * Надпись, которая будет написано рядом с полем.
     *
     * @return {@link java.lang.String}
     */
    public String caption() default "";
}
