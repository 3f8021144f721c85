/*
 * Header and body rows extend this; getType returns HEADER or BODY.
 */
package com.daldevel.model;

import java.io.Serializable;

public abstract class AnalyticsBarMaxBase implements Serializable
{
    public abstract int getType();

    public static final int HEADER = 1;
    public static final int BODY = 2;
}
