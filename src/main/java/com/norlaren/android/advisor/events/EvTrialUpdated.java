/*
 * Event with no data; its type alone signals that trial information was updated.
 */
package com.norlaren.android.advisor.events;

public class EvTrialUpdated {
}
