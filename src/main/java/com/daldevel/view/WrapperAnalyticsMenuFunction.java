/*
 * Combines three Long values, in argument order, into one WrapperAnalyticsMenu as an RxJava
 * Function3 shared through a single INSTANCE; each argument is cast and unboxed, so a null or
 * non-Long value throws.
 */
package com.daldevel.view;

import com.daldevel.model.WrapperAnalyticsMenu;

import io.reactivex.functions.Function3;

public final class WrapperAnalyticsMenuFunction implements Function3 {
    public static final WrapperAnalyticsMenuFunction INSTANCE = new WrapperAnalyticsMenuFunction();

    private WrapperAnalyticsMenuFunction() {
    }

    @Override
    public final Object apply(Object first, Object second, Object third) {
        Long lr = (Long) first;
        Long lg = (Long) second;
        Long rc = (Long) third;
        return new WrapperAnalyticsMenu(lr.longValue(), lg.longValue(), rc.longValue());
    }
}
