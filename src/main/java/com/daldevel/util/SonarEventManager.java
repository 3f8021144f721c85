/*
 * Sends a SonarEventTrigger API request through the manager's silent processing path, with the
 * chosen event's numeric code as the action parameter.
 */
package com.daldevel.util;

import android.content.Context;

import com.daldevel.testMaxAPI.API;
import com.daldevel.testMaxAPI.APIRequest;
import com.daldevel.testMaxAPI.Parameter;

import java.util.ArrayList;

public class SonarEventManager {
    public static void triggerEvent(Context c, EventType eventType){
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        // The action parameter carries the event's fixed code, 1 or 2.
        params.add(new Parameter(Parameter.ID.action, eventType.getVal()));

        API.getManager().processSilently(c, new APIRequest(c, API.Action.SonarEventTrigger, params));
    }

    /**
     * Each constant holds the fixed number the server receives, so reordering constants is
     * harmless but changing the numbers changes what is sent.
     */
    public enum EventType{
        PhoneNumberInput(1),
        UserPaid(2);

        private int val;

        EventType(int i) {
            val = i;
        }

        public int getVal() {
            return val;
        }
    }
}
