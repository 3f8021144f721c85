package com.daldevel.model;

import java.util.List;

/**
 * One state of res/raw/states_details: {"name", "image", "show", "c"}.
 */
public class StateDetails
{
    private String name; //State name shown to the user

    private String image; //Icon file under assets/states/

    private boolean show; //Offered in the state list

    private List<Integer> c; //Ids of the courses given in this state (keys of PackageInfo)


    public String getName()
    {
        return name;
    }

    public String getImage()
    {
        return image;
    }

    public boolean isShow()
    {
        return show;
    }

    public List<Integer> getC()
    {
        return c;
    }
}
