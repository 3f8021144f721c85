package com.daldevel.model;

import java.util.Map;

/**
 * The states list read with Gson from res/raw/states_details: {"states": {"<state name>": StateDetails}}.
 * The map is keyed by the name shown to the user.
 */
public class State
{
    private Map<String, StateDetails> states;

    public Map<String, StateDetails> getStates()
    {
        return states;
    }
}
