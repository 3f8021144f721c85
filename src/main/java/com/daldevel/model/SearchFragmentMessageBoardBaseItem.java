/*
 * Parent for list items; subclasses report their kind through getItemType.
 */
package com.daldevel.model;

public abstract class SearchFragmentMessageBoardBaseItem
{

    public abstract int getItemType();
}
