/*
 * Reads one state-switch rule from an XML element: target state, trigger, timeout, condition bits
 * and an optional event category and name. All fields are set in the constructor and only read
 * afterwards.
 */
package com.norlaren.android.advisor.states;

import org.w3c.dom.Element;

public class StateSwitch {

    /**
     * This marker is the target state whenever the element names no state.
     */
    public static final String IDLESTATE_MARKER = "_IDLE";
    private String targetState;
    private StateSwitchTrigger trigger;
    // Defines what time should pass after animation end before state switch
    private float timeout = 1000.0f;
    // Specifies when animation should be switched
    private int condition = 0;

    private String eventCategory;
    private String eventName;

    public StateSwitch(Element elem) {
        if (elem.hasAttribute("name")) {
            targetState = elem.getAttribute("name");
        } else {
            // That means this is idle state marker
            targetState = IDLESTATE_MARKER;
        }

        // An empty name attribute is handled like a missing one, so both give the idle marker.
        if (targetState.equals("")) {
            targetState = IDLESTATE_MARKER;
        }

        // An unknown trigger id makes StateSwitchTrigger.parse throw IllegalArgumentException out
        // of this constructor.
        trigger = StateSwitchTrigger.parse(elem.getAttribute("trigger"));

        if (elem.hasAttribute("timeout"))
            timeout = Float.parseFloat(elem.getAttribute("timeout"));

        // Without a condition attribute, all four sound and app flags are set.
        if (elem.hasAttribute("condition")) {
            condition = StateSwitchCondition.parse(elem.getAttribute("condition"));
        } else {
            condition = StateSwitchCondition.getDefaultConditions();
        }

        // The event name is read only alongside cevent; without cevent, both event fields stay
        // null.
        if (elem.hasAttribute("cevent")) {
            eventCategory = elem.getAttribute("cevent");
            eventName     = elem.getAttribute("event");
        }
    }

    public String getTargetState() {
        return targetState;
    }

    public StateSwitchTrigger getTrigger() {
        return trigger;
    }

    public float getTimeout() {
        return timeout;
    }

    public int getCondition() {
        return condition;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getEventName() {
        return eventName;
    }
}
